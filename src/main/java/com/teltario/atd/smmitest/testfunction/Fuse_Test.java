/*
 * Checks a fuse value on the device as an automated Activity test. onCreate validates the SMMI
 * dataset, parses the launch intent into a test-info object, builds the scaled template layout,
 * then reads two sysfs odm_production_mode paths through COMMON_FUNC.getSystemOutput. If either
 * reads as 0x00000000 the test fails; any other output passes. doFinishTest stores the result,
 * broadcasts it and finishes at once, and its flag sends only the first result, so the Fail
 * requested in onDestroy is ignored once a verdict exists.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

public class Fuse_Test extends Activity {

    private Fuse_Test mActivity;
    protected Intent mIntent;
    private OBJ_TEST_INFO mObjTestInfo;
    /**
     * Set by the first doFinishTest call so that only one result broadcast is ever sent.
     */
    private boolean bDoFinishTest = false;

    String[] mStrParam;

    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            mActivity = this;
            mIntent = mActivity.getIntent();

            if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
                mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
                mObjTestInfo.setDescription("init SMMI fail!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            }

            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
            mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
            // The title is the raw item name, not a looked-up string resource.
            mActivity.setTitle(mObjTestInfo.getTestItem());
            setContentView(R.layout.auto_template);
            initAutoUI();

            // Both paths are always read, and either one alone can trigger Fail.
            String fuseStr = COMMON_FUNC.getSystemOutput("cat /sys/firmware/fuse/odm_production_mode");
            String fuseStr_T4 = COMMON_FUNC.getSystemOutput("cat /sys/devices/platform/tegra-fuse/odm_production_mode");
            // Only the first output is trimmed. The second keeps its line ending, which is why its
            // comparison below includes "\n".
            fuseStr = fuseStr.trim();
            Log.d(getString(R.string.app_name), "fuseStr = \"" + fuseStr + "\"");
            Log.d(getString(R.string.app_name), "fuseStr_T4 = \"" + fuseStr_T4 + "\"");
            if (fuseStr.contentEquals("0x00000000") || fuseStr_T4.contentEquals("0x00000000\n")) {
                mObjTestInfo.setDescription("check fuse fail!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            } else {
                doFinishTest(getString(R.string.intent_extra_Pass));
            }
        } catch (Exception e) {
            // Any exception in onCreate becomes the test description and is reported as Fail.
            mObjTestInfo.setDescription(e.toString());
            Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
            doFinishTest(getString(R.string.intent_extra_Fail));
        }
    }

    protected void onDestroy() {
        Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
        // Has no effect after a Pass or Fail was already sent from onCreate, because of the flag.
        doFinishTest(getString(R.string.intent_extra_Fail));
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    /**
     * Unlike a delayed variant, the result is broadcast and the activity is finished immediately
     * on the calling thread.
     */
    private void doFinishTest(String result) {
        if (!bDoFinishTest) {
            bDoFinishTest = true;
            mObjTestInfo.setResult(result);
            Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
            mActivity.sendBroadcast(intent);
            mActivity.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow all key events
        return true;
    }

    /**
     * Sizes scale against a 640-pixel reference height, e.g. a 960-pixel display gives a 30 px
     * progress-bar margin and 27 px text.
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

}
