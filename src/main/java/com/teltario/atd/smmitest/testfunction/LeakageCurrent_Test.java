/*
 * Measures the battery discharge current while the screen is off, once USB is unplugged. onCreate
 * parses low;high bounds from the test input, holds a wake lock, queues airplane mode on and
 * starts a 150 s timer that polls once a second for USB charging. When USB is gone, the timer
 * calls onClick for the hidden start button, and doGaugeCurrentTest starts a 30 s sampling timer
 * and puts the device to sleep. Each sample updates the highest negative current; once that lies
 * strictly between the bounds, Pass is queued through mHandler, while running out of time shows an
 * alert that leads to Fail. Every result goes through doFinishTest.
 */
package com.teltario.atd.smmitest.testfunction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.common.SYSTEM_SETTINGS_HANDLER;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

@SuppressLint("NewApi")
public class LeakageCurrent_Test extends Activity implements View.OnClickListener {

    private LeakageCurrent_Test mActivity;
    private OBJ_TEST_INFO mObjTestInfo;
    private TextView mTextView;
    /**
     * Latest sample parsed by the sampling timer.
     */
    private int iCurrent;
    private CountDownTimer myTimer;
    private Intent mIntent;
    private PowerManager.WakeLock mWakelock;
    private PowerManager pm;
    /**
     * Starts at -999, so only a negative reading above it replaces it. For example, readings
     * -1200, -300 and -5 leave it at -999, then -300, then -5.
     */
    private int iMaxCurrent = -999;
    /**
     * Guards doGaugeCurrentTest so that repeated onClick calls from the unplug timer start only
     * one sampling timer.
     */
    private boolean mTested = false;
    private CountDownTimer mDetectCharingTimer;
    private Handler mHandler;
    private String[] mInputToken;
    private int mCurrentLowBound;
    private int mCurrentHighBound;
    /**
     * The charger type that the unplug timer waits to see removed. While the device charges
     * through USB, isConnected returns true and the measurement does not start.
     */
    private String m_szTestMode="USB";
    private static final int MSG_FINISH_TEST_TIME_TIMER = 96;
    private static final int MSG_FINISH_UNPLUG_TIMER = 97;
    private static final int MSG_SET_AIRPLANE_MODE_ON = 98;
    private static final int MSG_SET_AIRPLANE_MODE_OFF = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	try {
	    super.onCreate(savedInstanceState);
	    mActivity = this;
	    mIntent = mActivity.getIntent();

	    if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
		mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
		mObjTestInfo.setDescription("init SMMI fail!");
		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
		doFinishTest(getString(R.string.intent_extra_Fail));
		return;
	    }
	    mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
	    mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
	    Log.d(getString(R.string.app_name), "TestItemName:" + mObjTestInfo.getTestItem());
	    mActivity.setTitle(mObjTestInfo.getTestItem());

	    setContentView(R.layout.manual_template);
	    mActivity.findViewById(R.id.manual_template_Button_start).setOnClickListener(mActivity);
	    // The start button is hidden and not clickable, so the measurement starts only through the
	    // unplug timer's direct onClick call.
	    mActivity.findViewById(R.id.manual_template_Button_start).setClickable(false);
	    mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.INVISIBLE);
	    mActivity.findViewById(R.id.manual_template_Button_pass).setVisibility(View.INVISIBLE);
	    mActivity.findViewById(R.id.manual_template_Button_fail).setOnClickListener(mActivity);

	    mTextView = (TextView) mActivity.findViewById(R.id.manual_template_TextView01);
	    mTextView.setVisibility(TextView.VISIBLE);
	    // input: low bound;high bound of the current
	    mInputToken = mObjTestInfo.getInput().split(";");
	    mCurrentLowBound = Integer.parseInt(mInputToken[0]);
	    mCurrentHighBound = Integer.parseInt(mInputToken[1]);

	    mTextView.setText("Please unplug USB cable");

	    pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // The partial wake lock keeps the CPU running after goToSleep, so the timers keep ticking
	    // while the screen is off.
	    mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getString(R.string.app_name));
	    mWakelock.acquire();

	    // A tick's Pass and its stop of the unplug timer are queued through this handler, so they
	    // run after the current timer tick has returned.
	    mHandler = new Handler(){
		public void handleMessage(Message msg) {
		    super.handleMessage(msg);
		    switch(msg.what){
		    case MSG_FINISH_TEST_TIME_TIMER:
		    	myTimer.cancel();
		    	doFinishTest(getString(R.string.intent_extra_Pass));
		    	break;
		    case MSG_FINISH_UNPLUG_TIMER:
		    	Log.d(getString(R.string.app_name), "mDetectCharingTimer.cancel()");
		    	// Ticks keep arriving until this cancel runs, and each one may call onClick again;
		    	// mTested makes those extra calls do nothing.
		    	mDetectCharingTimer.cancel();
		    	break;
		    case MSG_SET_AIRPLANE_MODE_ON:
		    	if(!setAirplaneMode(true)){
		    		Log.e(getString(R.string.app_name), "set airplane mode on fail");
		    	}    		
		    	break;
		    case MSG_SET_AIRPLANE_MODE_OFF:
		    	if(!setAirplaneMode(false)){
		    		Log.e(getString(R.string.app_name), "set airplane mode off fail");
		    	}
		    	break;
		    }
		}
	    };
	    // Polls every 1000 ms for up to 150000 ms; onFinish reports Fail if USB is still charging
	    // at the end.
	    mDetectCharingTimer = new CountDownTimer(150000, 1000) {
		public void onTick(long millisUntilFinished) {
		    // With mode "USB", charging through AC also returns false here, so it does not hold
		    // back the measurement.
		    if (!isConnected(mActivity, m_szTestMode))
		    {
			onClick(findViewById(R.id.manual_template_Button_start));
			mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_UNPLUG_TIMER));
		    }
		}

		public void onFinish() {
		    mObjTestInfo.setDescription("OP do not unplug USB in 150 secs");
		    Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
		    doFinishTest(getString(R.string.intent_extra_Fail));
		}
	    };

	    mDetectCharingTimer.start();
	    // Queued rather than called directly, so setAirplaneMode and its 1 s sleep run on the main
	    // thread after onCreate returns.
	    mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_AIRPLANE_MODE_ON));
	    mTested = false;
	} catch (Exception e) {
	    e.printStackTrace();
	    mObjTestInfo.setDescription(e.toString());
	    Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
	    doFinishTest(getString(R.string.intent_extra_Fail));
	}

    }

    /**
     * Stops both timers, releases the wake lock and queues airplane mode off. Result "0" maps to
     * RESULT_OK and anything else to RESULT_CANCELED; the broadcast is sent in both cases.
     */
    private void doFinishTest(String result) {
	if (mDetectCharingTimer != null)
	    mDetectCharingTimer.cancel();
	if (myTimer != null)
	    myTimer.cancel();
	if (mWakelock != null && mWakelock.isHeld()) {
	    mWakelock.release();
	    Log.d(getString(R.string.app_name), "doFinishTest -> mWakelock.release()");
	}
	if (mHandler != null)
	    mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_AIRPLANE_MODE_OFF));
	mObjTestInfo.setResult(result);

	if (result.equals("0")) {
	    mActivity.setResult(RESULT_OK, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));
	} else {
	    mActivity.setResult(RESULT_CANCELED, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));
	}
        Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
        mActivity.sendBroadcast(intent);
        mActivity.finish();
    }

    public void onClick(View v) {

	switch (v.getId()) {
	case R.id.manual_template_Button_fail:
	    mObjTestInfo.setDescription("OP choose fail!");
	    Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
	    doFinishTest(getString(R.string.intent_extra_Fail));
	    break;
	case R.id.manual_template_Button_start:
	    doGaugeCurrentTest();
	    break;
	}
    }

    protected void onDestroy() {
	super.onDestroy();
	Log.d(getString(R.string.app_name), "onDestroy");

    }

    @SuppressWarnings("deprecation")
    private void doGaugeCurrentTest() {

	if (mTested == false) {
	    mTested = true;
	    // Samples once a second for 30 s.
	    myTimer = new CountDownTimer(30000, 1000) {
		public void onTick(long millisUntilFinished) {

		    String retStr;
		    String modName = DATASET_SMMI.getModelName();
		    // This exact-name match reads the sysfs current_now node; every other model parses the
		    // average_current line from the proc dump.
		    if (modName.contentEquals("ME302KL")) {
			Log.d(getString(R.string.app_name), "model is ME302KL");
			retStr = COMMON_FUNC.getSystemOutput("cat /sys/bus/i2c/devices/0-0055/power_supply/battery/current_now").replace("\n", "");
		    } else {
			retStr = getCurrentNow("cat /proc/bq27520_test_info_dump");
		    }

		    // A reading that is not an integer, for example the empty string getCurrentNow
		    // returns when no line matches, ends the test with Fail.
		    try {
			iCurrent = Integer.valueOf(retStr);
		    } catch (NumberFormatException e) {
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
			return;
		    }
		    // keep the highest negative (discharging) current seen so far
		    if (iCurrent > iMaxCurrent && iCurrent < 0)
			iMaxCurrent = iCurrent;

		    // The bounds are exclusive: with -50;0, a maximum of -30 passes and -50 does not.
		    // Because iMaxCurrent is only ever negative or -999, a high bound above 0 behaves like
		    // 0.
		    if (iMaxCurrent > mCurrentLowBound && iMaxCurrent < mCurrentHighBound) {
			Log.d(getString(R.string.app_name), "Maximum current (" + iMaxCurrent + ") > " + mCurrentLowBound + " => test pass!");
			mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_TEST_TIME_TIMER));
		    }
		    Log.d(getString(R.string.app_name), "Gauge IC current is " + iCurrent);
		}

		// Reached when no sample put the maximum within the bounds during the 30 s.
		public void onFinish() {
		    doShowAlertMessage("Maximum current is " + iMaxCurrent);
		}
	    };
	    myTimer.start();
	    Log.d(getString(R.string.app_name), "onCreate -> mTimer.start()");

	    Log.d(getString(R.string.app_name), "PowerManager go to sleep");
	    // The sleep starts only after the sampling timer is running, so the samples cover the
	    // screen-off state.
	    pm.goToSleep(SystemClock.uptimeMillis());
	}

    }

    /**
     * Runs the command and scans every output line; the last line containing the label wins.
     * Example: "average_current(mA): -12" gives "-12". If no line matches or an error is thrown,
     * it returns "" or the last value already found.
     */
    public String getCurrentNow(String cmd) {
	String retString = "";
	String str = "average_current(mA):";
	try {
	    Runtime rt = Runtime.getRuntime();
	    Process proc = rt.exec(cmd);
	    InputStream is = proc.getInputStream();
	    InputStreamReader isr = new InputStreamReader(is);
	    BufferedReader br = new BufferedReader(isr);
	    String line = "";
	    while ((line = br.readLine()) != null) {
		if (line.contains(str)) {
		    retString = line.replace("average_current(mA): ", "");
		    retString = retString.trim();
		}
	    }
	} catch (Throwable t) {
	    t.printStackTrace();
	}
	return retString;
    }

    private void doShowAlertMessage(String Msg) {
	// The dialog cannot be cancelled, so pressing OK is the only way out, and it reports Fail.
	new AlertDialog.Builder(this).setTitle("Caution").setMessage(Msg).setCancelable(false).setIcon(R.drawable.my_icon).setNeutralButton("OK",
	    new DialogInterface.OnClickListener()
	    {
		public void onClick(DialogInterface dialog, int which) {
		    mObjTestInfo.setDescription("The suspend current is too high!");
		    Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
		    doFinishTest(getString(R.string.intent_extra_Fail));
		}
	    }).show();
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver. Returns true
     * only while charging with the plug type that matches mode, or, for models whose name contains
     * ME302KL in USB mode, when the usb online node reads "1", whatever the charging status. A
     * charging plug of the other type writes a message to mTextView.
     */
    public boolean isConnected(Context context, String mode) {

	boolean isPlug = false;
	String mRet = "";
	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	Intent batteryStatus = context.registerReceiver(null, ifilter);
	int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
	Log.d(context.getString(R.string.app_name), "status=" + status);
	Log.d(context.getString(R.string.app_name), "Plug=" + plugged);
	if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
	    if (plugged == BatteryManager.BATTERY_PLUGGED_AC && mode.equalsIgnoreCase("AC")) {
		Log.d(context.getString(R.string.app_name), "Device is in AC charging");
		isPlug = true;
		return isPlug;
	    } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB && mode.equalsIgnoreCase("USB")) {
		Log.d(context.getString(R.string.app_name), "Device is in USB charging");
		isPlug = true;
		return isPlug;
	    } else {
		Log.d(context.getString(R.string.app_name), "Test item is " + mode + "_CC_Test, get wrong plug type");
		mTextView.setText("Test item is " + mode + "_CC_Test, get wrong plug type");

	    }

	}
	// Uses contains, whereas doGaugeCurrentTest requires the model name to be exactly ME302KL.
	if (DATASET_SMMI.getModelName().contains("ME302KL") && mode.equalsIgnoreCase("USB")) {

	    mRet = COMMON_FUNC.getSystemOutput("cat /sys/bus/i2c/devices/0-0055/power_supply/usb/online");

	    Log.d(context.getString(R.string.app_name), "cat ME302KL usb connection status " + mRet);
	    if (mRet.trim().equalsIgnoreCase("1")) {
		Log.d(context.getString(R.string.app_name), "ME302KL USB Plug in");
		isPlug = true;
		return isPlug;
	    } else {
		return false;
	    }
	}

	return false;
    }

    /**
     * Every key is reported as handled, so keys such as Back cannot interrupt the measurement.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

	return true;
    }

    /**
     * Returns true at once if airplane mode is already in the requested state. Otherwise it sets
     * the mode, blocks the calling thread (the main thread when run from mHandler) for 1 s, and
     * returns whether the mode now matches.
     */
    public boolean setAirplaneMode(boolean mode){
	boolean ret = false;
    	Log.d(getString(R.string.app_name), "setAirplaneMode to " + mode);	
    	if(SYSTEM_SETTINGS_HANDLER.isAirplaneModeOn(mActivity)==mode){
    		Log.d(getString(R.string.app_name), "AirplaneMode already equal to mode(" + mode + ")");
    		ret = true;
    	}else{    	
    		SYSTEM_SETTINGS_HANDLER.setAirplaneMode(mActivity, mode);
    		try {
    			Thread.sleep(1000);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
	
    		if(SYSTEM_SETTINGS_HANDLER.isAirplaneModeOn(mActivity)==mode){
    			Log.d(getString(R.string.app_name), "set AirplaneMode to mode(" + mode + ") success");
    			ret = true;
    		}
    	}
    	return ret;
    }
}
