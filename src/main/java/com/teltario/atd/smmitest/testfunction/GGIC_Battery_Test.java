/*
 * Runs an automatic check that the battery ID matches the ID stored in the gauge IC, for either
 * the pad or the dock battery. onCreate validates the SMMI dataset, picks a sysfs read command and
 * an update byte from the test item name, and starts a worker thread. The thread compares the two
 * IDs; on a mismatch it writes the update byte to a sysfs enable node and checks once more. Every
 * result goes through doFinishTest, which stores it, broadcasts it and finishes the activity.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.FileOutputStream;

public class GGIC_Battery_Test extends Activity {

	private OBJ_TEST_INFO mObjTestInfo;
	String []mStrParam;
	private GGIC_Battery_Test mActivity;
	private GGIC_TestThread mActivityThread;
	protected Intent mIntent; 
	/**
	 * The output of this read is expected as comma-separated "label:value" pairs, which
	 * checkBatteryID parses.
	 */
	private String mPadCmd = "cat /sys/class/i2c-dev/i2c-0/device/0-000b/pad_battery_by_EC_gaugeIC_FW_version";
	private byte mPadUpdateWriteByte = 0x35; 
	private String mDockCmd = "cat /sys/class/i2c-dev/i2c-0/device/0-000b/pad_battery_by_EC_dock_gaugeIC_FW_version";	
	private byte mDockUpdateWriteByte = 0x36;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		try{
         super.onCreate(savedInstanceState);
         mActivity = this;
         
         mIntent = mActivity.getIntent();
         
         if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
	        mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
	        mObjTestInfo.setDescription("init SMMI fail!");
	        Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
	        doFinishTest(getString(R.string.intent_extra_Fail));
	        return;
         }
         mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
         mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
         
         mActivity.setTitle(mObjTestInfo.getTestItem());
		
		String testCmd = null;
		// 0x30 marks "no test item matched"; only the two recognised item names replace it, and
		// the thread starts only then, so any other name sends no result from here.
		byte writeByte = 0x30;
		setContentView(R.layout.auto_template);
		if(mObjTestInfo.getTestItem().equalsIgnoreCase("GGIC_Battery_Test")) { 
			testCmd = mPadCmd;
			writeByte = mPadUpdateWriteByte;
		} else if(mObjTestInfo.getTestItem().equalsIgnoreCase("Dock_GGIC_Battery_Test")) {
			testCmd = mDockCmd; 
			writeByte = mDockUpdateWriteByte;
		}
		
		if(testCmd!=null && writeByte!=0x30){
			mActivityThread = new GGIC_TestThread(testCmd, writeByte);
			mActivityThread.start();
		}
	} catch (Exception e) {
		e.printStackTrace();
		mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
	}
}

	protected void onDestroy(){
		super.onDestroy();
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	private class GGIC_TestThread extends Thread{
		public String mCommand;
		public byte mUpdateWriteByte;
		
		public GGIC_TestThread(String cmd, byte UpdateWriteByte) {
			mCommand = cmd;
			mUpdateWriteByte = UpdateWriteByte;
        }

		public void run() {
			// At most one update is attempted: a mismatch calls updateFW, and only a successful
			// write leads to a second check; a failed write or a second mismatch reports Fail.
			boolean bCheckRet = checkBatteryID(mCommand);
			
			if(!bCheckRet){
				Log.d(getString(R.string.app_name), "GGIC FW Update");
				if(updateFW(mUpdateWriteByte)){
					Log.d(getString(R.string.app_name), "GGIC FW Update Success!");
					bCheckRet = checkBatteryID(mCommand);
				}
			}
			
			// doFinishTest runs here on the worker thread, not on the UI thread.
			if(bCheckRet)
				doFinishTest(getString(R.string.intent_extra_Pass));
			else
				doFinishTest(getString(R.string.intent_extra_Fail));
		}
   }
   
    /**
     * Example: output "battery ID:5,\nbattery ID in gaugeIC:5" loses its newline and splits on
     * commas into two tokens; the first fills batteryID with "5", the second fills gaugeIC with
     * "5", and the equal values return true.
     */
    private boolean checkBatteryID(String testCmd) {
        boolean Ret = true;

        Log.d(getString(R.string.app_name), "input string is " + testCmd );
        String rtnString =COMMON_FUNC.getSystemOutput(testCmd);
        Log.d(getString(R.string.app_name), "return string is " + rtnString );
        
        String strBatteryID = "battery ID:";
        String strGaugeIC = "battery ID in gaugeIC:";
        String[] token = rtnString.replace("\n", "").split(",");
        String batteryID = null;
        String gaugeIC = null;

        for(int i=0; i<token.length; i++){
            // Matching ignores case; the gauge label never contains "battery id:" because a space
            // follows "id", so the two labels select different tokens.
            if(token[i].toLowerCase().contains(strBatteryID.toLowerCase())){
                String[] tmptoken = token[i].split(":");
                if(tmptoken.length>1){
                    // Only the text between the first and second colon is kept, and it is not
                    // trimmed.
                    batteryID = tmptoken[1];
                }
            }
            if(token[i].toLowerCase().contains(strGaugeIC.toLowerCase())){
                String[] tmptoken = token[i].split(":");
                if(tmptoken.length>1){
                    gaugeIC = tmptoken[1];
                }
            }
        }

        Log.d(getString(R.string.app_name), "batteryID="+batteryID);
        Log.d(getString(R.string.app_name), "batteryID in gaugeIC="+gaugeIC);

        // A missing label on either side counts as a mismatch, as do values that differ only in
        // whitespace.
        if(batteryID==null || gaugeIC==null || !batteryID.equals(gaugeIC)) {
           Ret = false;
        } else {
            Ret = true;
        }
        return Ret;
    }
    
    /**
     * Writes the given byte followed by a newline byte (10) to the enable node. Returns true as
     * soon as the write and close succeed; run rechecks immediately, without waiting for the
     * update to finish.
     */
    private boolean updateFW(byte x){
    	try {
			FileOutputStream fos = new FileOutputStream("/sys/class/i2c-dev/i2c-0/device/0-000b/pad_battery_by_EC_bq27520_FW_update_enable");
			byte[] bytes = {x, (byte)10};
			fos.write(bytes);
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			return false;
		}
    }
    
    private void doFinishTest(String result) {    	
		mObjTestInfo.setResult(result);
    	Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
        mActivity.sendBroadcast(intent);
        mActivity.finish(); 
    }
    
    /**
     * Every key is reported as handled, so keys such as Back cannot close the test while it runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        return true;
    }
}
