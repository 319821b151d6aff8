/*
 * Runs a shell command check as a factory test step, but only once no USB or AC power is attached,
 * then reports pass or fail. onCreate loads the test info from the launching intent and splits its
 * input on ';' into mStrParam. While isConnected reports a cable, the test waits behind a modal
 * dialog that checks again on every OK press. Once the cable is gone, a CMD_TestThread runs the
 * command: exactly two fields go to COMMON_FUNC.checkCmdOutput, and other counts go to doCmdTest
 * and its bound checks. Every path ends in doFinishTest, which sets the activity result,
 * broadcasts the test info and finishes.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

public class NO_USB_CMD_Test extends Activity {
	
	/**
	 * Worker that is created and started only after the power check passes, either from onCreate
	 * or from the dialog's OK handler.
	 */
	private CMD_TestThread mActivityThread = null;
	private NO_USB_CMD_Test mActivity;
	private OBJ_TEST_INFO mObjTestInfo;
	protected Intent mIntent;
	/**
	 * Test input fields split on ';'. Two fields go to checkCmdOutput as its two arguments. With
	 * three or more, fields 1 and 2 are parsed as exclusive integer bounds.
	 */
	String[] mStrParam;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			mActivity = this;
			mIntent = mActivity.getIntent();
			
			// On a failed data set check the test info is still parsed so the failure can be
			// reported. onCreate then returns before any layout or thread is set up.
			if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				return;
			}
			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
			
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			mActivity.setTitle(mObjTestInfo.getTestItem());
			
			setContentView(R.layout.auto_template);
			
			//parser parameter
			String[] token = mObjTestInfo.getInput().split(";");
			mStrParam = new String[token.length];
			for(int i=0;i<token.length;i++){
				mStrParam[i] = token[i];
			}
			//check USB Status
			if (isConnected(mActivity))
			{
				// The test waits here; the worker is started later from the dialog's OK handler
				// instead.
				CreateDetectUsbDlg("Caution");
			}
			else
			{
				mActivityThread = new CMD_TestThread();
				mActivityThread.start();
			}
		}
		catch(Exception e)
		{
			// Any exception during setup is stored in the description and ends the test as failed.
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
			Log.e("CMD Thread","=============================");
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	protected void onPause() {
		super.onPause();      
	}

	/**
	 * The prompt is not cancelable, so OK is the only way forward. Each press reads the power
	 * state again and either opens a fresh copy of this dialog or starts the worker, so the
	 * command never runs while a cable is reported.
	 */
	public void CreateDetectUsbDlg(String sTitle)
	{
		AlertDialog.Builder  builderUsb2 = new AlertDialog.Builder(this);
		builderUsb2.setTitle(sTitle);
		builderUsb2.setMessage("Please remove USB Cable");
		builderUsb2.setCancelable(false);
		builderUsb2.setIcon(R.drawable.my_icon);
		builderUsb2.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//check USB Status
				if (isConnected(mActivity))
				{
					CreateDetectUsbDlg("Caution");
				}
				else
				{
					mActivityThread = new CMD_TestThread();
					mActivityThread.start();
				}
			}
		});
		builderUsb2.show();
	}
	/**
	 * Returns true when the sticky battery broadcast reports USB or AC power, or when the USB
	 * gadget state file reads CONFIGURED. Passing a null receiver to registerReceiver only returns
	 * the last ACTION_BATTERY_CHANGED intent, so nothing stays registered.
	 */
	public static boolean isConnected(Context context) {

		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// -1 is the default when the extra is absent. It matches neither plug type, so the check
		// falls through to the sysfs state.
		int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

		Log.e(context.getString(R.string.app_name),"status="+status);
		Log.e(context.getString(R.string.app_name),"Plug="+chargePlug);
		if ((chargePlug == BatteryManager.BATTERY_PLUGGED_USB) || (chargePlug == BatteryManager.BATTERY_PLUGGED_AC))
		{
			Log.e(context.getString(R.string.app_name),"AC Plug in");
			return true;
		}        

		// not plugged according to the battery state, check the USB gadget state
		String mRet = COMMON_FUNC.getSystemOutput("cat /sys/class/android_usb/android0/state");
		Log.d(context.getString(R.string.app_name),"cat usb status\n"+mRet);
		// Whitespace is trimmed and case ignored, so output "configured\n" also counts as
		// connected.
		if(mRet.trim().equalsIgnoreCase("CONFIGURED")){
			Log.e(context.getString(R.string.app_name),"USB Plug in");
			return true;
		}
		return false;
	}
	
	private class CMD_TestThread extends Thread {
		public void run()
		{
			boolean bCheckRet;
			try {
				if (mStrParam.length == 2)
					bCheckRet = COMMON_FUNC.checkCmdOutput(mStrParam[0],mStrParam[1]);
				else
					bCheckRet = doCmdTest(mStrParam[0],mStrParam[1]);
			} catch (Exception e) {
				// A single parameter, or a bound test whose output is no integer, fails.
				mObjTestInfo.setDescription(e.toString());
				bCheckRet = false;
			}
			// Pass and fail both go through doFinishTest, called here on the worker thread.
			if (bCheckRet == true){
				doFinishTest(getString(R.string.intent_extra_Pass));
			} else {
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}
	}
	/**
	 * Runs cmdString and judges its output. The test item CMD_MemorySize_Test uses MemorySize_test
	 * on the first output line. Other items with three or more fields parse the whole output as
	 * one integer for Boundary_Test. Otherwise the output must contain passString, ignoring case.
	 */
	private boolean doCmdTest(String cmdString,String passString){
		String rtnString = COMMON_FUNC.getSystemOutput(cmdString);
		Log.d(getString(R.string.app_name),"return String is "+rtnString);
		boolean bRet = false;
		 if(mObjTestInfo.getTestItem().equalsIgnoreCase("CMD_MemorySize_Test"))
		 {
			 bRet = MemorySize_test(rtnString,Integer.valueOf(mStrParam[1]),Integer.valueOf(mStrParam[2]));
		 }
		 else {
			 if(mStrParam.length >= 3){
				 // Newlines are removed before parsing. For example, output "42\n" with bounds 10
				 // and 50 becomes 42 and passes.
				 bRet = Boundary_Test(rtnString.replace("\n", "").trim(),Integer.valueOf(mStrParam[1]),Integer.valueOf(mStrParam[2]));
			 }else{
			 if(rtnString.toLowerCase().contains(passString.toLowerCase()))
				 bRet = true;
			 }
		 }
		 return bRet;
		}
	/**
	 * Expects a first line such as "MemTotal:  2048000 kB". Stripping the label and unit leaves
	 * 2048000, which must lie strictly between the bounds, so a value equal to either bound fails.
	 */
	private boolean MemorySize_test(String rtnString,int iLowBound,int iUpBound){
		boolean bRet = false;
		String strMemTotal;
		int iMemTotal;
		String[] tokens = rtnString.split("\n");
		strMemTotal = tokens[0].replace("MemTotal:", " ").replace("kB", " ").trim();
		iMemTotal = Integer.valueOf(strMemTotal);
		Log.d(getString(R.string.app_name),"MemTotal="+iMemTotal+",LowBound"+iLowBound+",UpBound"+iUpBound);
		if (iMemTotal > iLowBound && iMemTotal < iUpBound) {
			bRet = true;
		}else
			mObjTestInfo.setDescription("Value out of boundary!!");
		return bRet;
		}
	/**
	 * The bounds are exclusive: with low 10 and high 50, the values 10 and 50 fail while 11
	 * through 49 pass. A failing value overwrites the description.
	 */
	private boolean Boundary_Test(String rtnString,int iLowBound,int iUpBound){
		boolean bRet = false;
		int value = Integer.valueOf(rtnString);
		Log.d(getString(R.string.app_name),"Value="+value+",LowBound"+iLowBound+",UpBound"+iUpBound);
		if (value > iLowBound && value < iUpBound) {
			bRet = true;
		}else{
			mObjTestInfo.setDescription("Value out of boundary!!");
		}
		return bRet;
	}
	/**
	 * A result string equal to "0" sets RESULT_OK, and anything else sets RESULT_CANCELED. The
	 * same test info is then also broadcast before the activity finishes, so both the caller and
	 * any receiver see the outcome.
	 */
	private void doFinishTest(String result)
	{
		mObjTestInfo.setResult(result);
		if(result.equals("0")){
			mActivity.setResult(RESULT_OK, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));
		}else {
			mActivity.setResult(RESULT_CANCELED, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));
		}
		Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
		mActivity.sendBroadcast(intent);
		mActivity.finish();
	}
	
	/**
	 * Returns true for every key, so Back and Camera are consumed and keys cannot leave the test.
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
}
