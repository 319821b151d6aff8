/*
 * Checks that the GPS location provider can be switched on, as an automated Activity test.
 * onCreate validates the SMMI dataset, parses the launch intent, records whether GPS was enabled,
 * switches it off and starts GPS_TestThread. The thread turns GPS on, waits 500 ms, checks the
 * provider state, and finally restores the recorded state. The result reaches doFinishTest, which
 * broadcasts it through COMMON_FUNC.setTestInfo2Intent and finishes. Its flag makes the first call
 * win, so the thread's closing Pass, or onDestroy's Fail, is ignored once an earlier verdict was
 * sent.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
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

public class GPS_Test extends Activity {

    private LocationManager mLocationManager;
    private OBJ_TEST_INFO mObjTestInfo;
    private GPS_Test mGPS_Test;
    private GPS_TestThread mGPS_TestThread;
    private Intent mIntent;
    private boolean bDoFinishTest = false;

    /**
     * Written in onCreate before the thread starts and read in the thread's finally block, so that
     * write has to come first.
     */
    boolean m_isGPS_Enable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // The layout is set before initAutoUI, which looks up views from it.
            setContentView(R.layout.auto_template);
            mGPS_Test = this;
            initAutoUI();

            mIntent = getIntent();
            if (mIntent == null) {
                Log.d(getString(R.string.app_name), "Cannot get intent\n");
                finish();
            }

            if (!DATASET_SMMI.checkDATASET_SMMI(mGPS_Test)) {
                mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mGPS_Test, mIntent);
                mObjTestInfo.setDescription("init SMMI fail!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            }

            mGPS_Test.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
            mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mGPS_Test, mIntent);
            mGPS_Test.setTitle(mObjTestInfo.getTestItem());

            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (mLocationManager == null) {
                Log.d(getString(R.string.app_name), "Out of memory (mLocationManager)\n");
                finish();
            }

            // turn off GPS before test, remembering its previous state
            m_isGPS_Enable = Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER);
            // Forcing GPS off first means the thread's check sees a real switch from off to on
            // rather than a provider that was already on.
            if (m_isGPS_Enable) {
                Log.d(getString(R.string.app_name), "GPS is enabled, turn off it  before test\n");
                Settings.Secure.setLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER, false);
            } else
                Log.d(getString(R.string.app_name), "GPS is already disabled, run test!\n");

            mGPS_TestThread = new GPS_TestThread();
            if (mGPS_TestThread == null) {
                Log.d(getString(R.string.app_name), "Out of memory (mGPS_TestThread)\n");
                finish();
            }
            // The check runs off the main thread so its 500 ms sleep doesn't block the UI;
            // onCreate returns right after starting it.
            mGPS_TestThread.start();

            mGPS_Test.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
        } catch (Exception e) {
            // Any exception in onCreate becomes the test description and is reported as Fail.
            mObjTestInfo.setDescription(e.toString());
            Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
            doFinishTest(getString(R.string.intent_extra_Fail));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    protected void onDestroy() {
        Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
        // Reports Fail only if neither onCreate nor the thread has sent a result yet.
        doFinishTest(getString(R.string.intent_extra_Fail));
        super.onDestroy();
    }

    private void doFinishTest(String result) {
        // Called from both the main thread and GPS_TestThread; the flag lets only the first call
        // broadcast and finish.
        if (!bDoFinishTest) {
            bDoFinishTest = true;
            mObjTestInfo.setResult(result);
            Intent intent = COMMON_FUNC.setTestInfo2Intent(mGPS_Test, mObjTestInfo);
            mGPS_Test.sendBroadcast(intent);
            mGPS_Test.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow all key events
        return true;
    }

    /**
     * Sizes scale against a 640-pixel reference height, e.g. a 1280-pixel display gives a 40 px
     * progress-bar margin and 36 px text.
     */
    private void initAutoUI() {
        TextView tvDes = (TextView) mGPS_Test.findViewById(R.id.textView);
        ProgressBar progressBar = (ProgressBar) mGPS_Test.findViewById(R.id.progressBar);
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pbParams.setMargins(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F));
        pbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBar.setLayoutParams(pbParams);
        tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F);
    }

    private class GPS_TestThread extends Thread {
        public void run() {
            try {
                // Turns GPS on, then waits 500 ms before reading the setting back; if the provider
                // still reads as off, the result is Fail.
                Settings.Secure.setLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER, true);
                Log.d(getString(R.string.app_name), "start to turn on GPS\n");
                SystemClock.sleep(500);

                if (!Settings.Secure.isLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER)) {
                    mObjTestInfo.setDescription("Can't turn on GPS\n");
                    Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                    doFinishTest(getString(R.string.intent_extra_Fail));
                } else
                    Log.d(getString(R.string.app_name), "turn on GPS PASS!\n");
            } catch (Exception e) {
                mObjTestInfo.setDescription(e.toString());
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            } finally {
                // Runs on both the success and exception paths, so GPS is left as it was before
                // the test.
                Settings.Secure.setLocationProviderEnabled(getContentResolver(), LocationManager.GPS_PROVIDER, m_isGPS_Enable);
            }

            // Also reached after a Fail above. doFinishTest's flag then drops this Pass, so the
            // reported result stays Fail.
            Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
            doFinishTest(getString(R.string.intent_extra_Pass));
        }
    }// end of GPS_TestThread
}
