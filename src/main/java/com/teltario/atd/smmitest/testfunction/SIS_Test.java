/*
 * Runs the touch panel open/short calibration on model ME301T and reports pass or fail. onCreate
 * parses the test info from the intent and starts doME301Test only when Build.MODEL matches
 * ME301T, ignoring case. The worker reads the panel vendor code from sysfs and picks the matching
 * ini file. It then checks that this file and the calibration binary exist among the app's private
 * files, runs the binary and judges its output. Each outcome ends in doFinishTest, which
 * broadcasts the test info and finishes.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

public class SIS_Test extends Activity {

	private	Intent mIntent;
	private SIS_Test mActivity;
	private OBJ_TEST_INFO mObjTestInfo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			mActivity = this;
			mIntent = mActivity.getIntent();
			if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				return;}
			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());

			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			mActivity.setTitle(mObjTestInfo.getTestItem());


			setContentView(R.layout.auto_template);
			String devices = Build.MODEL;
			// On any other model no thread starts, and nothing in this class finishes the
			// activity.
			if(devices.replace("\n", "").equalsIgnoreCase("ME301T")){
				new doME301Test().start();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	/**
	 * Reports only by broadcast; no activity result is set before finish.
	 */
	private void doFinishTest(String result)
	{
		mObjTestInfo.setResult(result);
		Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
		mActivity.sendBroadcast(intent);
		mActivity.finish();
	}

	/**
	 * Always returns true, so every key, Back included, is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_CAMERA:
			break;
		case KeyEvent.KEYCODE_BACK:
			break;
			//UI auto refresh,do not focus button 
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return true;
		default:
			break;
		}
		return true;
	}
/**
 * Each failing check stores a reason in the description, calls doFinishTest and returns, so one
 * run sends at most one result.
 */
private class doME301Test extends Thread{
	public void run(){
		super.run();
		String fw_target_ini = "";
		String cmd = "";
        // Newlines are removed from the vendor code, so "01\n" compares equal to "01".
        String panel_vendor = COMMON_FUNC.getSystemOutput("cat /sys/bus/i2c/drivers/sis_i2c_ts/1-005c/tp_vendor").replace("\n", "");
        Log.d(getString(R.string.app_name),"Panel vendor is "+panel_vendor);
        // Codes 00, 01 and 03 each select their own ini file. Any other code, including empty
        // output, fails the test.
        if(panel_vendor.equalsIgnoreCase("00")){
        	Log.d(getString(R.string.app_name),"Device is with WINTEK 30ohm Touch Panel");
        	fw_target_ini = "SIS_openshort_WTK_30ohm_301.ini";
        }
        else if(panel_vendor.equalsIgnoreCase("01")){
        	Log.d(getString(R.string.app_name),"Device is with WINTEL 65ohm Touch Panel");
        	fw_target_ini = "SIS_openshort_WTK_65ohm_301.ini";
        }
        else if(panel_vendor.equalsIgnoreCase("03")){
        	Log.d(getString(R.string.app_name),"Device is with AUO Touch Panel");
        	fw_target_ini = "SIS_openshort_AUO_30ohm_301.ini";
        }
        else{
        	Log.e(getString(R.string.app_name),"Can't find correct firmware file");
        	mObjTestInfo.setDescription("Can't find correct panel vendor information");
			doFinishTest(getString(R.string.intent_extra_Fail));
			return;
        }
		// Both the selected ini file and the calibration binary must exist among the app's private
		// files before the command is built.
		if(!COMMON_FUNC.checkPrivateFileExist(mActivity,fw_target_ini)){
			mObjTestInfo.setDescription("cannot find "+fw_target_ini);
			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
			return;
		}
		if(!COMMON_FUNC.checkPrivateFileExist(mActivity,"SIS_calibrationWithOpenShort")){
			mObjTestInfo.setDescription("cannot find SIS_calibrationWithOpenShort");
			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
			return;
		}
		// With D as this files directory, the command is D plus SIS_calibrationWithOpenShort, then
		// -c= D plus the chosen ini, then -o= D plus result.csv.
		String  MMI_Path = "/data/data/" +
                           mActivity.getPackageName() + "/files/";
		cmd = MMI_Path+"SIS_calibrationWithOpenShort"+" -c="+MMI_Path+fw_target_ini+" -o="+MMI_Path+"result.csv";
		Log.d(getString(R.string.app_name), "Execute SIS touch calibrationWithOpenShort cmd is "+cmd);
		// Pass or fail is decided by COMMON_FUNC.checkCmdOutput against the phrase "Calibration
		// successfully".
		if(!COMMON_FUNC.checkCmdOutput(cmd, "Calibration successfully"))
        	doFinishTest(getString(R.string.intent_extra_Fail)); 
        else
           doFinishTest(getString(R.string.intent_extra_Pass));
	 }
  }
}
