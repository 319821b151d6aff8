/*
 * Runs one touch-panel factory test item as an Activity and reports pass or fail as a broadcast.
 * It reads the test description from the launching Intent and splits its input into parameters. It
 * then waits until neither AC nor USB power nor a configured USB link is present, either at once
 * or by polling every 500 ms for up to 60 s. A Handler message then cancels the poll and
 * dispatches on the device model name to a per-model routine. That routine checks that its helper
 * executables, scripts and data files exist in the private files directory, builds a shell command
 * and judges its output. Every path ends in doFinishTest, which finishes the Activity, so each
 * branch calls it once and then returns.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ELAN_Test extends Activity{
	
	private ELAN_Test mActivity;
	private Intent mIntent;
	private OBJ_TEST_INFO mObjTestInfo;
    /**
     * Semicolon-separated tokens of the test input. Where a per-model routine reads them, index 0
     * is appended to the command and index 1 is the expected output.
     */
    public String[] mStrParam;
    /**
     * Shown only while waiting for the cable to be removed; it is dismissed by the polling timer,
     * never by the operator.
     */
    private AlertDialog mDetectUsbDlg;
    /**
     * Polls isConnected every 500 ms for at most 60 s; it is cancelled by mHandler once
     * disconnection is seen.
     */
    private CountDownTimer mDetectUSBTimer;
    public boolean bUsbConnectedFlag;
    /**
     * Absolute prefix used to build commands for most models, while doNexus7Test derives the same
     * directory from getPackageName() instead.
     */
    private String packagename = "/data/data/com.teltario.atd.smmitest/files";
    
    /**
     * Values that checkME302CVendor parses from the vendor_info text; its failure value -999 is
     * kept apart from these codes.
     */
    private static final int TP_WTK_30OHM = 0;
    private static final int TP_UNKNOWN = 1;
    private static final int TP_WTK_65OHM = 2;
    private static final int TP_AUO = 3;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			mActivity = this;
			mIntent = mActivity.getIntent();
			
	        // On failure the test info is still parsed, because doFinishTest needs mObjTestInfo to
	        // report the result; the return skips all UI setup.
	        if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
	        	mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
	        	mObjTestInfo.setDescription("init SMMI fail!");
	        	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
	        	doFinishTest(getString(R.string.intent_extra_Fail));
	        	return;
	        }

	        mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
	        
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
	    	mActivity.setTitle(mObjTestInfo.getTestItem());
	    	
			setContentView(R.layout.auto_template);
			
	        // Parse the input
	        String[] token = mObjTestInfo.getInput().split(";");
	        // String.split drops trailing empty tokens, so an input "arg;expected;" yields two
	        // entries, {"arg", "expected"}.
	        mStrParam = new String[token.length];
	        for (int i = 0; i < token.length; i++) {
	        	mStrParam[i] = token[i];
	        	Log.d(getString(R.string.app_name), "mStrParam["+ i +"] is " + mStrParam[i]);
	        }
	        
	        // Wait up to 60 seconds for the operator to unplug USB
        	mDetectUSBTimer = new CountDownTimer(60000, 500) {
         		public void onTick(long millisUntilFinished) {
         			// The message only queues the test; the Handler's cancel() stops later ticks,
         			// so the dialog is dismissed and the test started once.
         			if(!isConnected(mActivity)) {
         				mDetectUsbDlg.dismiss();
         				mHandler.sendMessage(mHandler.obtainMessage());
         			}
         		}
         		// Reached only if every tick still saw a connection, so the item fails without
         		// running any test command.
         		public void onFinish() {
         			mDetectUsbDlg.dismiss();
		            mObjTestInfo.setDescription("OP didn't unplug USB in 60secs!");
		        	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
		        	doFinishTest(getString(R.string.intent_extra_Fail));
         		}
	        };  
	        
	        // Ticks are delivered through the main looper after onCreate returns, so mDetectUsbDlg
	        // is already assigned by the time onTick can dismiss it.
	        if(isConnected(mActivity)){
	        	mDetectUSBTimer.start();
	        	CreateDetectUsbDlg("Caution", "OK");
	        }else{
	        	// Going through the Handler even when nothing is plugged in defers the test until
	        	// onCreate has returned; cancelling the never-started timer there does no harm.
	        	mHandler.sendMessage(mHandler.obtainMessage());
	        }

        }catch(Exception e){
        	e.printStackTrace();
        	mObjTestInfo.setDescription(e.toString());
        	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        	doFinishTest(getString(R.string.intent_extra_Fail));
        }
	}
	
	/**
	 * Built with the no-argument constructor during Activity construction, so messages are handled
	 * on the main thread. The message carries no data; its arrival alone means the cable is out.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			mDetectUSBTimer.cancel();
			doELAN_Test();
		}
	};
	
    /**
     * The dialog has no buttons and cannot be cancelled, so only the timer's dismiss calls remove
     * it.
     */
    public void CreateDetectUsbDlg(String sTitle, String sButton) {
        mDetectUsbDlg = new AlertDialog.Builder(mActivity).create();
        mDetectUsbDlg.setTitle(sTitle);
        mDetectUsbDlg.setMessage("please remove USB Cable");
        mDetectUsbDlg.setCancelable(false);
        mDetectUsbDlg.setIcon(R.drawable.my_icon);
        mDetectUsbDlg.show();
    }
    
	/**
	 * registerReceiver with a null receiver returns the last sticky battery Intent without
	 * registering anything. AC or USB charging counts as connected. Any other plug value,
	 * including the -1 default, falls back to the USB state text. Example: plugged=0 with state
	 * output "CONFIGURED\n" trims to "CONFIGURED" and returns true; any other text returns false.
	 */
	public static boolean isConnected(Context context) {
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		int status  = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		boolean bIsConnected = true;
		
		Log.d(context.getString(R.string.app_name), "status=" + status);
		Log.d(context.getString(R.string.app_name), "Plug=" + plugged);
		if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
			Log.d(context.getString(R.string.app_name), "AC Plug in");
		} else {
			// Check the usb status
			String mRet = "";
	    	mRet = COMMON_FUNC.getSystemOutput("cat cat /sys/class/android_usb/android0/state");
			Log.d(context.getString(R.string.app_name), "cat usb status\n" + mRet);
			if(mRet.trim().equalsIgnoreCase("CONFIGURED")) {
				Log.d(context.getString(R.string.app_name), "USB Plug in");
			} else {
				bIsConnected = false;
			}
		}
		return bIsConnected;
	}
      
	/**
	 * Branch order matters. The first branch matches one name by substring and two by exact
	 * content, and the last matches by substring. Any other model fails, with its name in the
	 * description.
	 */
	public void doELAN_Test(){
		if (DATASET_SMMI.getModelName().contains("Full Android on") || DATASET_SMMI.getModelName().contentEquals("Nexus 7")||DATASET_SMMI.getModelName().contentEquals("ME370T")) {
			Log.d(getString(R.string.app_name), "Nexus 7");
			doNexus7Test();
		} else if (DATASET_SMMI.getModelName().contentEquals("ME302C")) {
			Log.d(getString(R.string.app_name), "ME302C");
			doME302CTest();
		} else if (DATASET_SMMI.getModelName().contentEquals("ME302KL")) {
			Log.d(getString(R.string.app_name), "ME302KL");
			doME302KLTest();
		} else if (DATASET_SMMI.getModelName().contains("ME571")) {
			Log.d(getString(R.string.app_name), "ME571");
			doME571Test();
        } else {
        	mObjTestInfo.setDescription("No support to " + DATASET_SMMI.getModelName());
        	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        	doFinishTest(getString(R.string.intent_extra_Fail));
        }					
	}
		
    /**
     * The test item name picks the executable by substring. The command is its full path plus
     * mStrParam[0], and COMMON_FUNC.checkCmdOutput compares the result against mStrParam[1] to
     * decide pass or fail.
     */
    public void doNexus7Test() {
    	String cmd = "";
    	String ap_name = null;
        String ap_path = "/data/data/" + mActivity.getPackageName() + "/files/";
    	
        if (mObjTestInfo.getTestItem().contains("TouchADC")) {
        	ap_name = "elan_adc_test_370";
        } else if (mObjTestInfo.getTestItem().contains("TouchDISC")) {
        	ap_name = "elan_disc_test_370";
        } else if (mObjTestInfo.getTestItem().contains("TouchProm")) {
        	ap_name = "elan_prom_test_370";
        }
        
        ap_path += ap_name;
        Log.d(getString(R.string.app_name), "ap_path is " + ap_path);
        
        // The existence check takes the bare file name, while the command uses the full path built
        // above.
        if(!COMMON_FUNC.checkPrivateFileExist(mActivity, ap_name)) {
        	mObjTestInfo.setDescription("cannot find " + ap_name);
        	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        	doFinishTest(getString(R.string.intent_extra_Fail));
        	return;
        }
        
        cmd = ap_path + " " + mStrParam[0];
            
        Log.d(getString(R.string.app_name), "Execute Elan touch test cmd is " + cmd);
        if (!COMMON_FUNC.checkCmdOutput(cmd, mStrParam[1])) {
        	doFinishTest(getString(R.string.intent_extra_Fail));
        }
        else {
        	doFinishTest(getString(R.string.intent_extra_Pass));
        }
    }    
    
    /**
     * Only a TouchADC item sets ap_path, after its file check passes. The command is then that
     * path plus mStrParam[0], checked against mStrParam[1].
     */
    public void doME571Test() {
    	String cmd = "";
    	String ap_name = "";
    	String ap_path = "";
    	
        if (mObjTestInfo.getTestItem().contains("TouchADC")) {
        	ap_name = "elan_adc_test_571";
        
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, ap_name)) {
        		mObjTestInfo.setDescription("cannot find " + ap_name);
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        		doFinishTest(getString(R.string.intent_extra_Fail));
        		return;
        	}
        
			ap_path = packagename + "/" + ap_name;
			Log.d(getString(R.string.app_name), "ap_path is " + ap_path);
        }
        
        cmd = ap_path + " " + mStrParam[0];
            
        Log.d(getString(R.string.app_name), "Execute Elan touch test cmd is " + cmd);
        if (!COMMON_FUNC.checkCmdOutput(cmd, mStrParam[1])) {
        	doFinishTest(getString(R.string.intent_extra_Fail));
        }
        else {
        	doFinishTest(getString(R.string.intent_extra_Pass));
        }
    }    
    
    /**
     * The vendor code is read first because it chooses both the hardware-info CSV that must exist
     * and the variant of each command. For example, code 3 (TP_AUO) requires the auo CSV and
     * selects the AUO command forms.
     */
    public void doME302CTest() {
    	String cmd = "";
    	String passStr = "";
    	int touch_vendor;
    	
    	touch_vendor = checkME302CVendor();
    	
    	switch(touch_vendor) {
    		// -999 means vendor_info could not be run, read or parsed, so no test is attempted.
    		case -999:
    			mObjTestInfo.setDescription("Get ME302C touch vendor exception");
    			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
    			doFinishTest(getString(R.string.intent_extra_Fail));
    		return;
    		
    		// Both WTK codes share one hardware-info CSV.
    		case TP_WTK_30OHM:
    		case TP_WTK_65OHM:
    			if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "elan_hwinfo_wtk_302c.csv")) {
    				mObjTestInfo.setDescription("cannot find elan_hwinfo_wtk_302c.csv");
    				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
    				doFinishTest(getString(R.string.intent_extra_Fail));
    				return;
    			}
    		break;
    		
    		case TP_AUO:
				if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "elan_hwinfo_auo_302c.csv")) {
    				mObjTestInfo.setDescription("cannot find elan_hwinfo_auo_302c.csv");
    				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
    				doFinishTest(getString(R.string.intent_extra_Fail));
    				return;
				}
    		break;
    		
    		case TP_UNKNOWN:
    			mObjTestInfo.setDescription("ME302C touch vendor UNKNOWN");
    			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
    			doFinishTest(getString(R.string.intent_extra_Fail));
    		return;
    			
			// Any other integer skips the CSV check, and the later branches then take their
			// non-AUO commands.
			default:
			break;
		}
        
    	// Test items are matched by substring in this order, and the first match wins. passStr is
    	// the exact text that checkCmdOutput must find for a pass.
    	if (mObjTestInfo.getTestItem().contains("ReK")) {
    		passStr = "[ReK] PASS!!";
    		
    		if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "ReK_302c")) {
    			mObjTestInfo.setDescription("cannot find ReK_302c");
    			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
    			doFinishTest(getString(R.string.intent_extra_Fail));
    			return;
    		}
    		
    		if(touch_vendor == TP_AUO) {
    			cmd =  packagename + "/ReK_302c -r 0 -rek 5 -q elan_hwinfo_auo_302c.csv";
    		}else {
    			cmd =  packagename + "/ReK_302c -r 0 -rek 5 -q elan_hwinfo_wtk_302c.csv";
    		}
        }
        else if (mObjTestInfo.getTestItem().contains("DISC")) {
        	passStr = "[Disc_Test] PASS!!";
            
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "elan_discparam_302.txt")) {
        		mObjTestInfo.setDescription("cannot find elan_discparam_302.txt");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
       			doFinishTest(getString(R.string.intent_extra_Fail));
       			return;
        	}
            
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "Disc_Test_302c")) {
        		mObjTestInfo.setDescription("cannot find Disc_Test_302c");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        		doFinishTest(getString(R.string.intent_extra_Fail));
        		return;
        	}
            
            // The two vendors get different numeric limits and different hardware-info CSVs. Both
            // read the shared parameter file checked above.
            if(touch_vendor == TP_AUO) {
            	cmd = packagename + "/Disc_Test_302c -r 0 -l 8 -h 16 -tl -5 -th 5 -tn -4 -tm 4 -xb 3 -yb 3 -xd 5 -yd 5 -xbh 4 -ybh 4 -al 8 -ah 15 -o DiscTest.csv -mt " + packagename + "/elan_discparam_302.txt -q " + packagename + "/elan_hwinfo_auo_302c.csv";
            }else {
            	cmd = packagename + "/Disc_Test_302c -r 0 -l 5 -h 15 -tl -5 -th 5 -tn -4 -tm 4 -xb 3 -yb 3 -xd 5 -yd 5 -xbh 4 -ybh 4 -al 5 -ah 14 -o DiscTest.csv -mt " + packagename + "/elan_discparam_302.txt -q " + packagename + "/elan_hwinfo_wtk_302c.csv";
            }
        }
        else if (mObjTestInfo.getTestItem().contains("Diamond")) {
        	passStr = "[Diamond_Test] PASS!!";
        	
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "Diamond_Test_302c")) {
        		mObjTestInfo.setDescription("cannot find Diamond_Test_302c");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        		doFinishTest(getString(R.string.intent_extra_Fail));
        		return;
        	}
        	
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "Diamond_Test_302c.sh")) {
        		mObjTestInfo.setDescription("cannot find Diamond_Test_302c.sh");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        		doFinishTest(getString(R.string.intent_extra_Fail));
        		return;
        	}
        	
        	cmd = packagename + "/Diamond_Test_302c.sh";
        } 
        else if (mObjTestInfo.getTestItem().contains("Dvh")) {
        	passStr = "[Dvh_Test] PASS!!";
        	
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "Dvh_Test_302c")) {
        		mObjTestInfo.setDescription("cannot find Dvh_Test_302c");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        		doFinishTest(getString(R.string.intent_extra_Fail));
        		return;
        	}
        	
        	// Only the script for the detected vendor is required to exist; the other vendor's
        	// script may be missing.
        	if(touch_vendor == TP_AUO) {
        		if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "Dvh_Test_auo_302c.sh")) {
        			mObjTestInfo.setDescription("cannot find Dvh_Test_auo_302c.sh");
        			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        			doFinishTest(getString(R.string.intent_extra_Fail));
        			return;
        		}
        		cmd = packagename + "/Dvh_Test_auo_302c.sh";
        	}else {
        		if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "Dvh_Test_wtk_302c.sh")) {
        			mObjTestInfo.setDescription("cannot find Dvh_Test_wtk_302c.sh");
        			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        			doFinishTest(getString(R.string.intent_extra_Fail));
        			return;
        		}
        		cmd = packagename + "/Dvh_Test_wtk_302c.sh";
        	}
        }
            
        Log.d(getString(R.string.app_name), "Execute Elan touch test cmd is " + cmd);
        Log.d(getString(R.string.app_name), "Execute Elan touch test cmd desired pass string is " + passStr);
        if (!COMMON_FUNC.checkCmdOutput(cmd, passStr)) {
        	doFinishTest(getString(R.string.intent_extra_Fail));
        }
        else {
        	doFinishTest(getString(R.string.intent_extra_Pass));
        }
    }    
    
    /**
     * Same item flow as the other model with a single panel type. The hardware-info CSV is checked
     * before the item is known, so every item fails without it.
     */
    public void doME302KLTest() {
    	String cmd = "";
    	String passStr = "";
    	
    	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "elan_hwinfo_302kl.csv")) {
    		mObjTestInfo.setDescription("cannot find elan_hwinfo_302kl.csv");
    		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
    		doFinishTest(getString(R.string.intent_extra_Fail));
    		return;
    	}
    	
    	if (mObjTestInfo.getTestItem().contains("ReK")) {
    		passStr = "[ReK] PASS!!";
    		
    		if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "ReK_302kl")) {
    			mObjTestInfo.setDescription("cannot find ReK_302kl");
    			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
    			doFinishTest(getString(R.string.intent_extra_Fail));
    			return;
    		}
    		
    		cmd =  packagename + "/ReK_302kl -r 0 -rek 5 -q elan_hwinfo_302kl.csv";
        }
        else if (mObjTestInfo.getTestItem().contains("DISC")) {
        	passStr = "[Disc_Test] PASS!!";
            
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "elan_discparam_302.txt")) {
        		mObjTestInfo.setDescription("cannot find elan_discparam_302.txt");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
       			doFinishTest(getString(R.string.intent_extra_Fail));
       			return;
        	}
            
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "Disc_Test_302kl")) {
        		mObjTestInfo.setDescription("cannot find Disc_Test_302kl");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        		doFinishTest(getString(R.string.intent_extra_Fail));
        		return;
        	}
            
            // One fixed set of limits is used here, since this model has no vendor split.
            cmd = packagename + "/Disc_Test_302kl -r 0 -l 7 -h 15 -tl -5 -th 5 -tn -4 -tm 4 -xb 3 -yb 3 -xd 5 -yd 5 -xbh 4 -ybh 4 -al 8 -ah 14 -o DiscTest.csv -mt " + packagename + "/elan_discparam_302.txt -q " + packagename + "/elan_hwinfo_302kl.csv";
        }
        else if (mObjTestInfo.getTestItem().contains("Diamond")) {
        	passStr = "[Diamond_Test] PASS!!";
        	
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "Diamond_Test_302kl")) {
        		mObjTestInfo.setDescription("cannot find Diamond_Test_302kl");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        		doFinishTest(getString(R.string.intent_extra_Fail));
        		return;
        	}
        	
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "Diamond_Test_302kl.sh")) {
        		mObjTestInfo.setDescription("cannot find Diamond_Test_302kl.sh");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        		doFinishTest(getString(R.string.intent_extra_Fail));
        		return;
        	}
        	
        	cmd = packagename + "/Diamond_Test_302kl.sh";
        } 
        else if (mObjTestInfo.getTestItem().contains("Dvh")) {
        	passStr = "[Dvh_Test] PASS!!";
        	
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "Dvh_Test_302kl")) {
        		mObjTestInfo.setDescription("cannot find Dvh_Test_302kl");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        		doFinishTest(getString(R.string.intent_extra_Fail));
        		return;
        	}
        			
        	if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "Dvh_Test_302kl.sh")) {
        		mObjTestInfo.setDescription("cannot find Dvh_Test_302kl.sh");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        		doFinishTest(getString(R.string.intent_extra_Fail));
        		return;
        	}
        			
        	cmd = packagename + "/Dvh_Test_302kl.sh";
        }
            
        Log.d(getString(R.string.app_name), "Execute Elan touch test cmd is " + cmd);
        Log.d(getString(R.string.app_name), "Execute Elan touch test cmd desired pass string is " + passStr);
        if (!COMMON_FUNC.checkCmdOutput(cmd, passStr)) {
        	doFinishTest(getString(R.string.intent_extra_Fail));
        }
        else {
        	doFinishTest(getString(R.string.intent_extra_Pass));
        }
    }
    
    /**
     * Runs a shell cat of vendor_info and scans every line for "Touch Panel = ". For example,
     * "Touch Panel = 2" gives 2 (TP_WTK_65OHM). Later matches overwrite earlier ones. Any
     * throwable, including a value that is not an integer, ends the scan and keeps the last value
     * set, -999 if none.
     */
    public int checkME302CVendor()
    {
    	Process proc = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        int ret = -999;
        
        try
        {
            proc = Runtime.getRuntime().exec("cat sys/bus/i2c/devices/0-0010/vendor_info");
            
            is = proc.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.contains("Touch Panel = ")){
                 	line = line.replace("Touch Panel = ", ""); 
                 	line = line.trim();
                 	ret = Integer.valueOf(line);
                 	Log.d(getString(R.string.app_name), "touch vendor is " + ret);
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * Stores the result, converts the test info back into an Intent, broadcasts it and finishes.
     * Callers must return right after, since the Activity is then finishing.
     */
    private void doFinishTest(String result) { //result: fail, pass
        mObjTestInfo.setResult(result);
        Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
        mActivity.sendBroadcast(intent);
        mActivity.finish();
    }
	
	/**
	 * Returning true for every key consumes it before default handling, including Back. The
	 * operator cannot leave mid-test, and the Activity ends only through doFinishTest.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
  		return true;
	}
}
