/*
 * Cycles the Bluetooth adapter off, on and off again on a worker thread, confirming each change by
 * polling isEnabled() once a second. It then reports pass or fail as a broadcast built from the
 * test info parsed out of the launching intent. onCreate records whether the adapter started
 * enabled and then starts doBTTest. The worker thread, a setup error or onDestroy each end in
 * doFinishTest, whose one-shot flag lets only the first result through. Before broadcasting,
 * doFinishTest calls enable() or disable() to match the starting state it recorded.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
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

public class BT_Test extends Activity {

    /**
     * Null until onCreate asks for the default adapter, and stays null when the device has no
     * Bluetooth.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private Intent mIntent;
    private BT_Test mActivity;
    private OBJ_TEST_INFO mObjTestInfo;
    /**
     * Set by the first doFinishTest call so the adapter restore, result broadcast and finish()
     * happen at most once, whichever caller gets there first.
     */
    private boolean bDoFinishTest = false;
    /**
     * Adapter state seen at start: -1 no adapter, 1 enabled, 0 disabled. doFinishTest enables for
     * 1, disables for 0 and leaves the adapter alone for -1.
     */
    private int BTStatus = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            mActivity = this;
            mIntent = mActivity.getIntent();
            setContentView(R.layout.auto_template);
            // Even when the shared data set cannot be loaded, the test info is still parsed so the
            // failure broadcast carries the right test item.
            if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
                mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
                mObjTestInfo.setDescription("init SMMI fail!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            } else {

                mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
                mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
                initAutoUI();
                // Footer and title appear only when the item is marked for auto test with "1" and
                // the launch carried isTestAll true; a standalone run just hides the action bar.
                if (DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem()).getAutoTest()
                        .equals("1") && mIntent.getExtras().getBoolean("isTestAll")) {
                    setFooterInfo(mObjTestInfo);
                    // The title is the string resource named "TestItem_" plus the item name,
                    // resolved at run time.
                    mActivity.setTitle(
                            getString(getResources().getIdentifier("TestItem_" + mObjTestInfo.getTestItem(), "string", getPackageName())));
                } else {
                    getActionBar().hide();
                }
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // Device does not support Bluetooth
                if (mBluetoothAdapter == null) {
                    mObjTestInfo.setDescription("BT_Test:BluetoothAdapter == null");
                    Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                    BTStatus = -1;
                    doFinishTest(getString(R.string.intent_extra_Fail));
                } else if (mBluetoothAdapter.isEnabled()) {
                    BTStatus = 1;
                } else {
                    BTStatus = 0;
                }

                // The cycle runs off the UI thread because each step sleeps and polls for many
                // seconds.
                doBTTest mdoBTTest = new doBTTest();
                mdoBTTest.start();

            }
        } catch (Exception e) {
            // Any exception during setup ends the test as Fail, with the exception text as
            // description.
            mObjTestInfo.setDescription(e.toString());
            Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
            doFinishTest(getString(R.string.intent_extra_Fail));
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Passing 0, 0 turns off the transition animation when the test screen leaves.
        mActivity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
        // Sends Fail if the activity is torn down before a result went out; after a pass or fail
        // this call does nothing because bDoFinishTest is already set.
        doFinishTest(getString(R.string.intent_extra_Fail));
        super.onDestroy();
    }

    /**
     * Restores the adapter first, then stores the result in the test info, broadcasts the intent
     * COMMON_FUNC builds from it and closes the activity.
     */
    private void doFinishTest(String result) {
        if (!bDoFinishTest) {

            bDoFinishTest = true;
            if (BTStatus == 1) {
                mBluetoothAdapter.enable();
            } else if (BTStatus == 0) {
                mBluetoothAdapter.disable();
            }
            mObjTestInfo.setResult(result);
            Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
            mActivity.sendBroadcast(intent);
            mActivity.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true claims every key press, so keys never reach the default Activity handling
        // while the test runs.
        return true;
    }

    /**
     * Sizes scale against a 640-pixel reference height: on a 1280-pixel display the progress bar
     * gets a 40 px bottom margin and the text 36 px.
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
     * Fills the test-all footer with the page number and the names of the neighbouring items in
     * the ordered test item list; both buttons are set non-clickable, so the footer only shows
     * position.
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
            // ButtonID is a 1-based position; for ID 3 in a list of 10 the page reads "3/10",
            // previous names the entry at index 1 and next the entry at index 3.
            int indexOfTestItem = tmpObjTestItem.getButtonID() - 1;
            txtPage.setText((indexOfTestItem + 1) + "/" + tmpTestItemList.size());
            if (indexOfTestItem > 0 && indexOfTestItem < tmpTestItemList.size() - 1) {
                btnPrevious.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                imgPrevious.setVisibility(View.VISIBLE);
                imgNext.setVisibility(View.VISIBLE);
                // setText with a resource id shows the string named "TestItem_" plus the
                // neighbouring item's name.
                btnPrevious.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem - 1), "string",
                        getPackageName()));
                btnNext.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem + 1), "string",
                        getPackageName()));
            } else if (indexOfTestItem == 0) {
                // First item has nothing before it, so the previous button and arrow are hidden
                // but keep their space.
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
                // On the last item the next button shows the done text instead of an item name.
                btnNext.setText(getString(R.string.TestAll_DONE));
            }
        }
    }

    /**
     * Each round runs disable, wait for off, enable, wait for on, disable, wait for off.
     * _iStepCount counts confirmed steps across all rounds.
     */
    class doBTTest extends Thread {
        /**
         * Walks the steps in order and breaks out of the rounds as soon as a wait times out;
         * _btmpRet then decides pass or fail and _iStepCount tells how far it got.
         */
        @Override
        public void run() {

            try {
                int _iStepCount = 0;
                boolean _btmpRet = false;

                for (int i = 0; i < 2; i++) {
                    //================disable BT====================//
                    if (mBluetoothAdapter.isEnabled()) {
                        Log.d(getString(R.string.app_name), "BT_Test step 0: disable()");
                        mBluetoothAdapter.disable();
                    }

                    // Each wait starts with _btmpRet false and a fresh counter, so a wait that
                    // times out leaves _btmpRet false.
                    _btmpRet = false;
                    int _iWaitTime = 0;

                    Log.d(getString(R.string.app_name), "BT_Test step 1.2:check disable");
                    // Pre-increment with < 10 allows at most 9 polls one second apart, about 9
                    // seconds for the adapter to report off.
                    while (++_iWaitTime < 10) {
                        Thread.sleep(1000);
                        if (!mBluetoothAdapter.isEnabled()) {
                            // Once off is seen, one more second passes before enable() is called.
                            Thread.sleep(1000);
                            Log.d(getString(R.string.app_name), "BT_Test step 2:enable()");
                            mBluetoothAdapter.enable();
                            _btmpRet = true;
                            ++_iStepCount;
                            break;
                        }
                    }

                    // The adapter never reported off, so the rounds stop without counting this
                    // step.
                    if (!_btmpRet) break;

                    // check  enable BT  =========================================//
                    _btmpRet = false;
                    _iWaitTime = 0;
                    Log.d(getString(R.string.app_name), "BT_Test step 2.1:check enable()");
                    // Up to 14 one-second polls for the adapter to come back on.
                    while (++_iWaitTime < 15) {
                        SystemClock.sleep(1000);
                        if (mBluetoothAdapter.isEnabled()) {
                            Log.d(getString(R.string.app_name), "mBluetoothAdapter.getAddress() is " + mBluetoothAdapter.getAddress());
                            Log.d(getString(R.string.app_name), "BT_Test step 3:disable()");
                            // One second passes after on is seen before disable() is called.
                            Thread.sleep(1000);
                            mBluetoothAdapter.disable();
                            _btmpRet = true;
                            ++_iStepCount;
                            break;
                        }
                    }

                    // The adapter never came on; in a first round this leaves _iStepCount at 1.
                    if (!_btmpRet) break;
                    // check disable BT   ============================================ //

                    _btmpRet = false;
                    _iWaitTime = 0;
                    Log.d(getString(R.string.app_name), "BT_Test step 3.1:check disable");
                    // Same 9-poll limit as the first wait; success here is the round's last
                    // confirmed change.
                    while (++_iWaitTime < 10) {
                        Thread.sleep(1000);
                        if (!mBluetoothAdapter.isEnabled()) {
                            _btmpRet = true;
                            ++_iStepCount;
                            break;
                        }
                    }

                    // Extra enable step for the one device model matched here; the model string is
                    // compared with newlines removed and case ignored.
                    if (Build.MODEL.replace("\n", "").equalsIgnoreCase("Nexus Player")) {
                        // _iWaitTime is not reset, so this loop gets only the polls left over from
                        // the wait above: if off was seen at count 2 it can poll at counts 3 to 9,
                        // and if that wait used all its polls this loop does not run.
                        while (++_iWaitTime < 10) {
                            Thread.sleep(1000);
                            if (!mBluetoothAdapter.isEnabled()) {
                                Thread.sleep(1000);
                                Log.d(getString(R.string.app_name), "BT_Test step 4:enable()");
                                mBluetoothAdapter.enable();
                                _btmpRet = true;
                                ++_iStepCount;
                                break;
                            }
                        }

                        if (!_btmpRet) break;
                        Log.d(getString(R.string.app_name), "[KIWI only ]BT_Test step 4.1:check enable()");
                    }


                    // A confirmed final step ends the test. Otherwise the next round starts with
                    // _iStepCount carried over.
                    if (_btmpRet) break;

                }

                // A full first round leaves _iStepCount at 3. If the first round confirms two
                // changes and the second round's enable wait times out, the count is also 3 and
                // the description reads "BT Test fail in Step 3".
                if (_btmpRet) {
                    Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
                    doFinishTest(getString(R.string.intent_extra_Pass));
                    return;
                } else {
                    mObjTestInfo.setDescription("BT Test fail in Step " + _iStepCount);
                    Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                    doFinishTest(getString(R.string.intent_extra_Fail));
                    return;
                }


            } catch (Exception e) {
                // Exceptions on the worker thread, including an interrupted sleep, end the test as
                // Fail with the exception text.
                mObjTestInfo.setDescription(e.toString());
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            }
        }
    }


}
