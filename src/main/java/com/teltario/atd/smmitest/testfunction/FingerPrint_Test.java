/*
 * Runs an automated fingerprint-hardware check as an Activity. onCreate validates the shared SMMI
 * dataset, parses the launching intent into a test-info object, lays out the scaled template
 * screen, then asks FingerprintManager whether hardware is present. The outcome goes to
 * doFinishTest, which, two seconds later, stores the Pass or Fail string on the test info,
 * broadcasts it through COMMON_FUNC.setTestInfo2Intent and finishes. A flag makes the first
 * doFinishTest call win, so the Fail that onDestroy requests only counts when no earlier result
 * was recorded. In a test-all run, a footer shows this item's position among all items.
 */
package com.teltario.atd.smmitest.testfunction;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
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

public class FingerPrint_Test extends Activity {

    private FingerPrint_Test mActivity;
    private Intent mIntent;
    private OBJ_TEST_INFO mObjTestInfo;
    private Timer mTimer = null;
    private boolean mRegisterReceiver = false;
    private FingerprintManager fm;
    /**
     * Set by the first doFinishTest call; every later call, including the one from onDestroy,
     * returns without doing anything.
     */
    private boolean bDoFinishTest = false;

    @TargetApi(Build.VERSION_CODES.M)
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            mActivity = this;
            mIntent = mActivity.getIntent();
            // Stops before any layout or sizing work when the dataset can't be loaded, because the
            // rest of onCreate reads orientation, display height and the item map from it.
            if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
                mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
                mObjTestInfo.setDescription("init SMMI fail!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
                return;
            }

            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
            mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
            // The layout must be in place before initAutoUI and setFooterInfo, which both look up
            // views from it.
            setContentView(R.layout.auto_template);
            initAutoUI();

            // *****For TestAll*****
            // Do this after getTestItemList(DATASET_SMMI.java) and setContentViews have done.
            if (DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem()).getAutoTest().equals("1")
                    && mIntent.getExtras().getBoolean("isTestAll")) {
                // The footer and titled action bar appear only when this item's auto-test field is
                // "1" and the intent carries isTestAll true; otherwise the action bar is hidden.
                setFooterInfo(mObjTestInfo);
                // The title is looked up by resource name, so item X needs a string resource named
                // TestItem_X.
                mActivity.setTitle(getString(getResources().
                        getIdentifier("TestItem_" + mObjTestInfo.getTestItem(), "string", getPackageName())));
            } else {
                getActionBar().hide();
            }

            fm = null;

            // getSystemService(Class) is an API 23 call, which the TargetApi annotation on
            // onCreate acknowledges.
            fm = getSystemService(FingerprintManager.class);
            if (fm == null) {
                Log.d(getString(R.string.app_name), "Fingerprint manager service is null");
                doFinishTest(getString(R.string.intent_extra_Fail));
            }

            // Hardware is probed only when USE_FINGERPRINT is granted; if it isn't, no result is
            // requested here, and the Fail from onDestroy is the one reported.
            if (checkSelfPermission(android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {

                if (!fm.isHardwareDetected()) {
                    Log.d(getString(R.string.app_name), "Fingerprint manarger .isHardwareDetected() return false");
                    doFinishTest(getString(R.string.intent_extra_Fail));
                } else {
                    Log.d(getString(R.string.app_name), "Fingerprint hardware is detected");
                    doFinishTest(getString(R.string.intent_extra_Pass));
                }
            }

        } catch (Exception e) {
            // Any exception thrown in onCreate, including from dataset or view lookups, becomes
            // the test description and is reported as Fail.
            mObjTestInfo.setDescription(e.toString());
            Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
            doFinishTest(getString(R.string.intent_extra_Fail));
        }
    }

    public void onPause() {
        super.onPause();
        // Zero for both animation ids suppresses the transition when the activity pauses or
        // closes.
        overridePendingTransition(0, 0);
    }

    protected void onDestroy() {
        Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");

        if (mTimer != null)
            mTimer.cancel();

        // Reports Fail only when the activity is destroyed before any result was recorded, because
        // doFinishTest ignores calls after the first.
        doFinishTest(getString(R.string.intent_extra_Fail));

        super.onDestroy();
    }

    private void doFinishTest(String result) {
        if (!bDoFinishTest) {
            final String test_result = result;
            bDoFinishTest = true;
            // The no-argument Handler binds to the calling thread's looper, here the main thread,
            // so the broadcast and finish run there 2000 ms later. The flag is set before posting,
            // so a second call during that wait is ignored.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mObjTestInfo.setResult(test_result);
                    Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
                    mActivity.sendBroadcast(intent);
                    mActivity.finish();
                }
            }, 2 * 1000);
        }
    }

    /**
     * Consuming every key means back or volume presses can't end the screen before the automated
     * result is sent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow all key events
        return true;
    }

    /**
     * Sizes scale against a 640-pixel reference height. On a 1280-pixel display the progress bar's
     * bottom margin is 1280*20/640 = 40 px and the description text 1280*18/640 = 36 px.
     */
    private void initAutoUI() {
        TextView tvDes = (TextView) mActivity.findViewById(R.id.textView);
        ProgressBar progressBar = (ProgressBar) mActivity.findViewById(R.id.progressBar);
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pbParams.setMargins(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F));
        pbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBar.setLayoutParams(pbParams);
        tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F);
    }

    /**
     * Builds the test-all footer from the ordered item list and this item's entry in the item map.
     */
    private void setFooterInfo(OBJ_TEST_INFO mObjTestInfo) {
        RelativeLayout rlFooter = (RelativeLayout) findViewById(R.id.footer);
        TextView txtPage = (TextView) findViewById(R.id.txtPage);
        Button btnPrevious = (Button) findViewById(R.id.btnPrevious);
        Button btnNext = (Button) findViewById(R.id.btnNext);
        ImageView imgPrevious = (ImageView) findViewById(R.id.previous);
        ImageView imgNext = (ImageView) findViewById(R.id.next);
        rlFooter.setVisibility(View.VISIBLE);
        rlFooter.getLayoutParams().height = Math.round(DATASET_SMMI.getScreen_Display_Height() * 48 / 640.0F);
        rlFooter.setPadding(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 8 / 640.0F));
        txtPage.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F));
        btnPrevious.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F));
        btnNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F));
        // The navigation buttons only show neighbouring items here; they don't respond to taps.
        btnPrevious.setClickable(false);
        btnNext.setClickable(false);

        List<String> tmpTestItemList = DATASET_SMMI.getTestItemList();
        OBJ_TEST_ITEM tmpObjTestItem = DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem());
        if (tmpObjTestItem != null) {
            // Button IDs are 1-based positions in the item list. For example, buttonID 3 in a
            // 10-item list gives index 2 and page text "3/10", with the previous label from index
            // 1 and the next label from index 3.
            int indexOfTestItem = tmpObjTestItem.getButtonID() - 1;
            txtPage.setText((indexOfTestItem + 1) + "/" + tmpTestItemList.size());
            if ((indexOfTestItem > 0) && (indexOfTestItem < (tmpTestItemList.size() - 1))) {
                btnPrevious.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.VISIBLE);
                imgPrevious.setVisibility(View.VISIBLE);
                imgNext.setVisibility(View.VISIBLE);
                // setText with an int takes a resource id, so these labels come from the TestItem_
                // string resources of the neighbouring items.
                btnPrevious.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem - 1), "string", getPackageName()));
                btnNext.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem + 1), "string", getPackageName()));
            } else {
                // The first item hides the previous controls. The last item keeps both visible but
                // labels next with the TestAll_DONE string.
                if (indexOfTestItem == 0) {
                    btnPrevious.setVisibility(View.INVISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                    imgPrevious.setVisibility(View.INVISIBLE);
                    imgNext.setVisibility(View.VISIBLE);
                    btnNext.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem + 1), "string", getPackageName()));
                } else if (indexOfTestItem == (tmpTestItemList.size() - 1)) {
                    btnPrevious.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                    imgPrevious.setVisibility(View.VISIBLE);
                    imgNext.setVisibility(View.VISIBLE);
                    btnPrevious.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem - 1), "string", getPackageName()));
                    btnNext.setText(getString(R.string.TestAll_DONE));
                }
            }
        }
    }

}
