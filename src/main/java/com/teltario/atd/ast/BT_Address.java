/*
 * Writes the device's Bluetooth address to a file in the app's files directory, and turns
 * Bluetooth on for a while when the adapter reports no address. onCreate first deletes any old
 * file. It then either writes the address at once or starts OpenBTGetAddrThread. That thread keeps
 * enabling Bluetooth until it is on, writes the address, disables Bluetooth again and finishes the
 * activity. The activity and the thread share mBluetoothAdapter, BTAddress and mActivity.
 */
package com.teltario.atd.ast;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.util.Log;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.common.TXT_HANDLER;

import java.io.File;

public class BT_Address extends Activity{
	private static final String TAG = "SMMI_AST_BT_Address";
	private static final String BTAddr_FilePath = "/data/data/com.teltario.atd.smmitest/files/BT_Address";
	private BluetoothAdapter mBluetoothAdapter;
	private String BTAddress;
	private BT_Address mActivity;
	private OpenBTGetAddrThread mActivityThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// Deleting first means an address from an earlier run never survives a run that gets no
		// address.
		COMMON_FUNC.getSystemOutput("rm "+BTAddr_FilePath);
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Can't get bluetooth adapter");
			return;
		}
		BTAddress = mBluetoothAdapter.getAddress();
		if(BTAddress == null) {
			Log.d(TAG, "BT address is null, turn on BT to get address");
			mActivityThread = new OpenBTGetAddrThread();
			if(mActivityThread == null){
				Log.e(TAG, "New BT thread fail!");
				return;
			}else{
				mActivityThread.start();
			}
		}else{
			Log.d(TAG, "BT address is "+BTAddress);
			genBTAddrFile(BTAddress);
		}		 
	}
	
	private class OpenBTGetAddrThread extends Thread{
		@Override
		public void run() {
			super.run();
			
			int i = 0;
			int j = 0;
			boolean action_fail = true;
			// Up to 30 enable attempts, each polling isEnabled three times at 500 ms intervals, so
			// the worst case is about 30 × 3 × 0.5 = 45 seconds before giving up.
			for(i=0; i<30 && action_fail; i++){
				mBluetoothAdapter.enable();
				Log.d(TAG, "set turn on BT("+i+")");
				for(j=0; j<3; j++){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(mBluetoothAdapter.isEnabled()){
						action_fail = false;
						break;
					}
				}
			}
							
			// After a failed enable, finish is requested, but the thread still runs the turn-off
			// loop below.
			if(action_fail){
				Log.e(TAG, "turn on BT fail");
				mActivity.finish();
			}else{
				Log.d(TAG, "turn on BT OK");
				BTAddress = mBluetoothAdapter.getAddress();
				Log.d(TAG, "BT address2 is "+BTAddress);
				genBTAddrFile(BTAddress);
			}
			
			i = 0;
			j = 0;
			action_fail = true;
			Log.d(TAG, "start to turn off BT");
			// Up to 10 disable attempts with the same polling, at most about 15 seconds, before
			// the activity finishes regardless of the result.
			for(i=0; i<10 && action_fail; i++){
				mBluetoothAdapter.disable();
				Log.d(TAG, "set turn off BT("+i+")");
				for(j=0; j<3; j++){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(!mBluetoothAdapter.isEnabled()){
						action_fail = false;
						Log.d(TAG, "turn off BT OK");
						break;
					}
				}
			}
			mActivity.finish();
		}
	}
	
	/**
	 * Makes the package and files directories readable through shell commands, creates the file
	 * with mode 644 only if it is new, then overwrites its contents. Exceptions are printed and
	 * swallowed, so callers get no signal of failure.
	 */
	private void genBTAddrFile(String BTAddress){
		COMMON_FUNC.getSystemOutput("chmod 755 data/data/com.teltario.atd.smmitest/");
		COMMON_FUNC.getSystemOutput("mkdir /data/data/com.teltario.atd.smmitest/files/");
		COMMON_FUNC.getSystemOutput("chmod 755 /data/data/com.teltario.atd.smmitest/files/");
		try {			
			File file = new File(BTAddr_FilePath);
			if(!file.exists()){
				file.createNewFile();
				COMMON_FUNC.getSystemOutput("chmod 644 "+BTAddr_FilePath);
			}
			TXT_HANDLER.write_overwrite(file, BTAddress);	
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
