/*
 * Runs a storage read/write check as an Activity and reports pass or fail by broadcast. onCreate
 * validates the SMMI dataset, parses the launching intent into test info and sets up the screen.
 * It then either shows a blocking alert when an SD card test finds no card, or calls
 * doStorageTest. doStorageTest picks a target file, writes a 1024-character block, reads it back,
 * compares the two, and deletes the file. Every outcome goes through doFinishTest, whose
 * bDoFinishTest flag lets only the first result be broadcast; the broadcast and finish() happen
 * two seconds later.
 */
package com.teltario.atd.smmitest.testfunction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.common.TXT_HANDLER;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.File;

public class Storage_Test extends Activity{

	private Storage_Test mActivity;
	private Intent mIntent;
	private OBJ_TEST_INFO mObjTestInfo;
	private String modelName;
	/**
	 * bDoFinishTest is set by the first doFinishTest call so later calls return at once;
	 * hasBatInfoReceiver guards the unregister so it runs at most once.
	 */
	private boolean mReTest=true, hasBatInfoReceiver =false, bDoFinishTest=false;
	
	String TAG = "SDCard_Test";

	// Runs the storage test once the device is no longer plugged in via USB
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without EXTRA_PLUGGED reads as 0, so it is treated as not USB-plugged and
			// starts the test.
			if(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB){
				doShowAlertMessage(getString(R.string.Storage_Test_USBCable_Found), getString(R.string.Storage_Test_CheckSD_Plugin));
			}else{
				doStorageTest(mObjTestInfo.getInput());
				if(hasBatInfoReceiver){
					unregisterReceiver(mBatInfoReceiver);
					hasBatInfoReceiver = false;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try{			
			super.onCreate(savedInstanceState);
            mActivity = this;
			mIntent = getIntent();
        	
            // On a failed dataset check the test info is still parsed, so the Fail result carries
            // the description; orientation, UI and the test itself are skipped.
            if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
            	mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
            	mObjTestInfo.setDescription("init SMMI fail!");
            	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
            	doFinishTest(this.getString(R.string.intent_extra_Fail));
            	return;
            }
            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
			mObjTestInfo  = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			
            getActionBar().hide();
            setContentView(R.layout.auto_template);
            initAutoUI();
            
            // modelName is compared in doFinishTest; on the early-fail path above it is still
            // null, and equalsIgnoreCase(null) is false, so no shell command runs there.
            modelName = android.os.Build.MODEL.replace("\n", "");
            String ls_Testing = COMMON_FUNC.getSystemOutput("ls Removable");
            boolean SDMounted = (ls_Testing.contains("MicroSD"));
            Log.d(getString(R.string.app_name), "SDMounted = " + SDMounted);
            
            // KitKat and later
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            	// From KitKat on the shell check is overridden, and card presence is decided in
            	// doStorageTest through getExternalFilesDirs instead.
            	SDMounted = true;
            }
            
            Log.d(getString(R.string.app_name),"After SDMounted = "+ SDMounted);
			// Only the "SDcard_Test" item needs a card; any other item tests its input path
			// directly.
			if(mObjTestInfo.getTestItem().equals("SDcard_Test") && !SDMounted){
				Log.d(getString(R.string.app_name),"doShowAlertMessage(Please plug in SD card)");
				doShowAlertMessage(this.getString(R.string.Storage_Test_NoSDCardFound), this.getString(R.string.Storage_Test_Plugin_SDCard));
			}else{
				doStorageTest(mObjTestInfo.getInput());
			}
			
		}catch(Exception expt){
			mObjTestInfo.setDescription(expt.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        	doFinishTest(this.getString(R.string.intent_extra_Fail));
		}
	}
	
	@Override 
	public void onPause() { 
	    super.onPause(); 
	    overridePendingTransition(0, 0); 
	}
	
	@Override
	protected void onDestroy(){
		// This reports Fail only if no result was sent yet, because bDoFinishTest blocks every
		// later call.
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem()+" onDestroy");
		doFinishTest(this.getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	private void doStorageTest(String test_path){
		boolean bTestRet =false;
		
		
		// Used only on the non-KitKat branch or for items other than "SDcard_Test": tmp.txt
		// directly under the input path.
		String _szFilePath = test_path + "/tmp.txt";
        try{
            File testfilFile = null;
            String SDMountInfo = COMMON_FUNC.getSystemOutput("mount");
            Log.d(TAG,"Mount Info : \n" + SDMountInfo);
            String SDblock = "vold";
            // This takes the first "vold" line of the mount output (at most 100 characters of it),
            // its second space-separated field, and that field's last path segment. For example,
            // "/mnt/media_rw/XXXX" gives "XXXX". Without a "vold" line SDpass stays null.
            int SDblock1 = SDMountInfo.indexOf(SDblock);
            String SDpass = null;
            if(SDblock1 >= 0){
                String TempInfo1 = SDMountInfo.substring(SDblock1, Math.min(SDblock1 + 100, SDMountInfo.length()));
                String[] StrSDCardTMP = TempInfo1.split(" ");
                Log.d(TAG,"split SDInfo : " + StrSDCardTMP[1]);
                String[] Str_SDCardPASS = StrSDCardTMP[1].split("/");
                SDpass = Str_SDCardPASS[Str_SDCardPASS.length - 1].trim();
                Log.d(TAG,"PASS String Info : " + SDpass);
            }

            // Takes the first app-specific external directory whose path contains one of the three
            // markers or the name parsed from the vold line; null entries are skipped.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && mObjTestInfo.getTestItem().equals("SDcard_Test")){
            	File[] dirs = mActivity.getExternalFilesDirs(null);
                for (File dir : dirs) {
                	if (dir != null)
                	{
                		Log.d(getString(R.string.app_name),"File dir = " + dir.toString());
                		if((dir.toString().contains("MicroSD")) || (dir.toString().contains("media_rw")) || (dir.toString().contains("sdcard1")) ){
                			testfilFile = new File(dir, "tmp.txt");
                			break;
                		}else if(SDpass != null && dir.toString().contains(SDpass)){
                			testfilFile = new File(dir, "tmp.txt");
                			break;
                		}
                	}
				}
                modelName = android.os.Build.MODEL.replace("\n", "");
                // On this model the fixed path replaces whatever the loop found.
                if(modelName.compareToIgnoreCase("K014")==0){
                	testfilFile = new File("/Removable/MicroSD/", "tmp.txt");
                }
                // Null here means no directory matched and the model override did not apply.
                if(testfilFile == null)
                {
                	mObjTestInfo.setDescription("cannot get external storage path of microsd (KITKAT)");
                	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                	doFinishTest(this.getString(R.string.intent_extra_Fail));
                	return;
                }
            }else{
            	testfilFile = new File(_szFilePath);
            }
            
            if(!testfilFile.exists()){
                // If creation throws, the catch below reports Fail and the delete step is skipped.
                testfilFile.createNewFile();
            }
            int _iBlockSize = 1024;
            char[] _Wtmp = new char[_iBlockSize];
            for(int i=0;i<_Wtmp.length;i++){
            	// i%98 spans 0..97, so the characters run 30..127 and repeat every 98 positions.
            	// For example, i=0 gives 30, i=97 gives 127 and i=98 gives 30 again, across all
            	// 1024 characters.
            	_Wtmp[i] = (char) ((i%98)+30);
            }
            String _W = new String(_Wtmp);
            
            // The read runs only when the write reports success, and compareTo of 0 means the
            // read-back text matches exactly.
            if(TXT_HANDLER.write_overwrite(testfilFile,_W)){
                String _R = TXT_HANDLER.read(testfilFile);
                if(_R.compareTo(_W) == 0){
                	bTestRet = true;
                }
            }
            
            // The file is deleted whether the comparison passed or failed, before the result is
            // reported.
            TXT_HANDLER.delete_file(testfilFile);
            
            if(bTestRet) {
            	Log.d(getString(R.string.app_name),mObjTestInfo.getTestItem()+" PASS");
				doFinishTest(this.getString(R.string.intent_extra_Pass));
        	}else{
        		mObjTestInfo.setDescription("read data does not equal to write data");
        		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        		doFinishTest(this.getString(R.string.intent_extra_Fail));
        	}
        }catch(Exception e){
            e.printStackTrace();
            mObjTestInfo.setDescription(e.toString());
    		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
    		doFinishTest(this.getString(R.string.intent_extra_Fail));
        }
    }
	
	/**
	 * The dialog cannot be cancelled, and its only button reports Fail, so both the no-card and
	 * USB-cable paths end as failures.
	 */
	private void doShowAlertMessage(String Title, String Msg){
		new AlertDialog.Builder(this)
		.setTitle(Title)
		.setMessage(Msg)
		.setCancelable(false)
		.setNeutralButton(this.getString(R.string.layout_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}
		).show();
	}
	
	private void doFinishTest(String result){
		
		// The check comes before the model-specific command, so that shell command also runs at
		// most once.
		if(bDoFinishTest) return;
		
        if("ASUS Transformer Pad TF700KL".equalsIgnoreCase(modelName)){
            String cmd = "echo 1 > /sys/class/android_usb/android0/switch_mode";
            COMMON_FUNC.execShellCmd(cmd);
        }
		bDoFinishTest = true;
		
		// After 2000 ms the result is stored in the test info, the info is converted to an intent,
		// the intent is broadcast, and the Activity finishes.
		Handler handler = new Handler();
		handler.postDelayed(
			new Runnable(){public void run () {
				mObjTestInfo.setResult(result);
				Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
				mActivity.sendBroadcast(intent);
				mActivity.finish();
			}}, 2000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Every key, Back included, is consumed, so the screen only closes through doFinishTest.
	    return true;
	}
    
    private void initAutoUI(){
        TextView tvDes = (TextView)mActivity.findViewById(R.id.textView);
        ProgressBar progressBar = (ProgressBar)mActivity.findViewById(R.id.progressBar);
        
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Sizes scale against a 640-pixel reference height; for a height of 1280 the bottom margin
        // becomes 40 px.
        pbParams.setMargins(0, 0, 0, Math.round(20*DATASET_SMMI.getScreen_Display_Height()/640f));
        pbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBar.setLayoutParams(pbParams);
        
        // For the same 1280 height the text size is 18*1280/640 = 36 px.
        tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*DATASET_SMMI.getScreen_Display_Height()/640f);
    }

}
