/*
 * Checks that the battery reports a charge from 1 to 100 percent and broadcasts pass or fail,
 * using the test info parsed from the launching intent. For one test item the value is read from a
 * power-supply file through COMMON_FUNC.getSystemOutput. Every other item registers a receiver for
 * the battery-changed broadcast, which computes level times 100 over scale, plus a 6-second timer
 * that fails the test. doFinishTest sets a one-shot flag and posts the broadcast and finish() two
 * seconds later, so whichever path reports first wins. onDestroy cancels the timer, unregisters
 * the receiver when registered and sends Fail if nothing was reported.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.OBJ_TEST_ITEM;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Battery_Test extends Activity {

    private Intent mIntent;
    private Battery_Test mActivity;
    private OBJ_TEST_INFO mObjTestInfo;
    private int intLevel = 0;
    private int intScale = 1;
    /**
     * Timeout timer; stays null on the file-reading path, hence the null check in onDestroy.
     */
    private Timer mTimer = null;
    /**
     * True only after registerReceiver, so onDestroy unregisters only a registered receiver;
     * unregistering one that is not registered throws IllegalArgumentException.
     */
    private boolean mRegisterReceiver = false;
    /**
     * One-shot flag checked and set by doFinishTest.
     */
    private boolean bDoFinishTest = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            mActivity = this;
            mIntent = getIntent();
            // This early failure returns before setContentView, so the delayed broadcast and
            // finish() run with no layout set.
            if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
                mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
                mObjTestInfo.setDescription("init SMMI fail!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
                return;
            }

            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
            mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
            setContentView(R.layout.auto_template);
            initAutoUI();
            // render screen
            if (DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem()).getAutoTest()
                    .equals("1") && mIntent.getExtras().getBoolean("isTestAll")) {
                // Footer and title only for an auto-test item launched with isTestAll true;
                // otherwise the action bar is hidden.
                setFooterInfo(mObjTestInfo);
                mActivity.setTitle(
                        getString(getResources().getIdentifier("TestItem_" + mObjTestInfo.getTestItem(), "string", getPackageName())));
            } else {
                getActionBar().hide();
            }


            // This item reads its capacity directly instead of waiting for a broadcast, so no
            // receiver or timer is set up and onDestroy has nothing to undo.
            if (mObjTestInfo.getTestItem().equals("PadFone_Battery")) {
                // Newlines are stripped so Integer.valueOf gets the bare number; non-numeric
                // output throws and the catch below reports Fail with the exception text.
                String sResult = COMMON_FUNC.getSystemOutput("cat /sys/class/power_supply/pad_bat/capacity").replace("\n", "");
                Log.e(getString(R.string.app_name), "Pad_bat = " + sResult);
                int nEventValue = Integer.valueOf(sResult);
                // Same range as the broadcast path: "0" or "101" fails, "1" to "100" passes.
                if (nEventValue > 0 && nEventValue <= 100) {
                    doFinishTest(getString(R.string.intent_extra_Pass));
                } else {
                    doFinishTest(getString(R.string.intent_extra_Fail));
                }
            } else {
                // ACTION_BATTERY_CHANGED is sticky, so the receiver is normally handed the current
                // battery state right after registering.
                registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                mRegisterReceiver = true;
                // A daemon timer thread does not keep the process alive.
                mTimer = new Timer(true);
                // Fires once after 6000 ms; if a result was already reported, doFinishTest ignores
                // this call.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mObjTestInfo.setDescription(getString(R.string.Battery_Test_Timeout));
                        doFinishTest(getString(R.string.intent_extra_Fail));
                    }
                }, 6000);
            }
        } catch (Exception e) {
            mObjTestInfo.setDescription(e.toString());
            Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
            doFinishTest(getString(R.string.intent_extra_Fail));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
        if (null != mTimer) {
            // Cancelling drops a pending timeout.
            mTimer.cancel();
        }
        if (true == mRegisterReceiver) {
            unregisterReceiver(mBatInfoReceiver);
        }
        // Sends Fail only when no result has been reported yet.
        doFinishTest(getString(R.string.intent_extra_Fail));
        super.onDestroy();
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Missing extras default to level 0, which fails, and scale 100.
                intLevel = intent.getIntExtra("level", 0);
                intScale = intent.getIntExtra("scale", 100);
                onBatteryInfoReceiver(intLevel, intScale);
            }
        }
    };

    /**
     * Integer percentage: level 45 at scale 100 gives 4500 / 100 = 45 and passes; level 0 gives 0
     * and fails; scale 0 throws ArithmeticException, which the catch reports as Fail.
     */
    public void onBatteryInfoReceiver(int intLevel, int intScale) {
        try {
            TextView view = (TextView) findViewById(R.id.auto_template_TextView02);
            String tmpStr = getString(R.string.Battery_Test_Percentage) + String.valueOf((intLevel * 100) / intScale) + "%";
            Log.d(getString(R.string.app_name), tmpStr);

            if ((intLevel * 100) / intScale <= 100 && (intLevel * 100) / intScale > 0) {
                Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
                doFinishTest(getString(R.string.intent_extra_Pass));
            } else {
                // On failure the description holds the computed percentage text.
                mObjTestInfo.setDescription(tmpStr);
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            }

        } catch (Exception e) {
            mObjTestInfo.setDescription(e.toString());
            Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
            doFinishTest(getString(R.string.intent_extra_Fail));
        }
    }

    private void doFinishTest(String result) {
        if (!bDoFinishTest) {
            // Copied into a final local so the anonymous Runnable can read it.
            final String test_result = result;
            // The flag is set before the delay, so calls arriving during the two seconds (timeout,
            // another broadcast, onDestroy) are dropped and the first result stands.
            bDoFinishTest = true;
            // The timeout calls this from the Timer thread, so post to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            // The result is stored, broadcast and the activity finished 2000 ms after the first
            // call.
            handler.postDelayed(new Runnable() {
                public void run() {
                    mObjTestInfo.setResult(test_result);
                    Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
                    mActivity.sendBroadcast(intent);
                    mActivity.finish();
                }
            }, 2000);// millisecond
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true claims every key press, keeping keys away from the default Activity
        // handling during the test.
        return true;
    }

    /**
     * Sizes scale against a 640-pixel reference height: a 960-pixel display gives a 30 px margin
     * and 27 px text.
     */
    private void initAutoUI() {
        TextView tvDes = (TextView) mActivity.findViewById(R.id.textView);
        ProgressBar progressBar = (ProgressBar) mActivity.findViewById(R.id.progressBar);
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pbParams.setMargins(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640f));
        pbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBar.setLayoutParams(pbParams);
        tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18 / 640f);
    }

    /**
     * Shows the test-all footer with the page number and neighbouring item names; the buttons are
     * non-clickable, so it only shows where the test sits.
     */
    private void setFooterInfo(OBJ_TEST_INFO mObjTestInfo) {
        RelativeLayout rlFooter = (RelativeLayout) findViewById(R.id.footer);
        TextView txtPage = (TextView) findViewById(R.id.txtPage);
        Button btnPrevious = (Button) findViewById(R.id.btnPrevious);
        Button btnNext = (Button) findViewById(R.id.btnNext);
        ImageView imgPrevious = (ImageView) findViewById(R.id.previous);
        ImageView imgNext = (ImageView) findViewById(R.id.next);

        rlFooter.setVisibility(View.VISIBLE);
        rlFooter.getLayoutParams().height = Math.round(DATASET_SMMI.getScreen_Display_Height() * 48 / 640f);
        rlFooter.setPadding(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 8 / 640f));
        txtPage.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height() * 18 / 640f));
        btnPrevious.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height() * 18 / 640f));
        btnNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height() * 18 / 640f));
        btnPrevious.setClickable(false);
        btnNext.setClickable(false);

        List<String> tmpTestItemList = DATASET_SMMI.getTestItemList();
        OBJ_TEST_ITEM tmpObjTestItem = DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem());
        if (tmpObjTestItem != null) {
            // ButtonID is a 1-based list position; ID 1 in a list of 5 shows "1/5", hides previous
            // and names the entry at index 1 on next.
            int indexOfTestItem = tmpObjTestItem.getButtonID() - 1;
            txtPage.setText((indexOfTestItem + 1) + "/" + tmpTestItemList.size());
            if (indexOfTestItem > 0 && indexOfTestItem < tmpTestItemList.size() - 1) {
                btnPrevious.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                imgPrevious.setVisibility(View.VISIBLE);
                imgNext.setVisibility(View.VISIBLE);
                btnPrevious.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem - 1), "string",
                        getPackageName()));
                btnNext.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem + 1), "string",
                        getPackageName()));
            } else if (indexOfTestItem == 0) {
                // Nothing precedes the first item, so previous is hidden but keeps its space.
                btnPrevious.setVisibility(View.INVISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                imgPrevious.setVisibility(View.INVISIBLE);
                imgNext.setVisibility(View.VISIBLE);
                btnNext.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem + 1), "string",
                        getPackageName()));
            } else if (indexOfTestItem == tmpTestItemList.size() - 1) {
                btnPrevious.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                imgPrevious.setVisibility(View.VISIBLE);
                imgNext.setVisibility(View.VISIBLE);
                btnPrevious.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem - 1), "string",
                        getPackageName()));
                // The last item's next button shows the done text instead of an item name.
                btnNext.setText(getString(R.string.TestAll_DONE));
            }
        }
    }
}
