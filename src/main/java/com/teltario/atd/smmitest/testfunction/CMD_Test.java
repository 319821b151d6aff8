/*
 * Runs one shell-command test step described by the launching intent, reports pass or fail by
 * broadcast, and then closes. onCreate checks the dataset, parses the intent into test info, and
 * splits the input on semicolons into mStrParam. For the touch firmware item it also rewrites the
 * first parameter into a single command line, and then it starts CMD_TestThread. The thread
 * chooses a check from the parameter count, model name and test item, runs the command through
 * COMMON_FUNC, and compares the output with an expected string or a numeric range. Every exit goes
 * through doFinishTest, whose flag makes only the first result count.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

public class CMD_Test extends Activity {
	private CMD_Test mActivity;
	private CMD_TestThread mActivityThread;
	protected Intent mIntent;
	private OBJ_TEST_INFO mObjTestInfo;
	/**
	 * Semicolon-separated parts of the test input. Each branch in CMD_TestThread reads them by
	 * position, so their order is fixed by the input format.
	 */
	String[] mStrParam;
	/**
	 * Polled by CMD_TestThread for the mouse test item; the thread goes on only once this is true.
	 */
	private boolean m_bOTGMouse_Wait;
	/**
	 * Raw split result, kept so the thread can test token.length. mStrParam holds the same strings
	 * at the same indexes unless the touch firmware rewrite changed index 0.
	 */
	private String[] token ;
	private String packagename =  "/data/data/com.teltario.atd.smmitest/files" ;
	/**
	 * Set by the first doFinishTest call, so every later call, including the one from onDestroy,
	 * does nothing.
	 */
	private boolean bDoFinishTest = false;

	@Override
	public void onCreate( Bundle savedInstanceState ) {

		try{
			super.onCreate(savedInstanceState);
			mActivity = this;
			mIntent = mActivity.getIntent();

			// Even when the dataset check fails, the test info is still parsed so the fail
			// broadcast carries the item's details.
			if (DATASET_SMMI.checkDATASET_SMMI(mActivity) == false) {
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				return;
			}

			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());

			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);

			getActionBar().hide();
			setContentView(R.layout.auto_template);
			initAutoUI();

			// Example: input "cmd;OK" gives two parameters, which sends the thread to the plain
			// output check.
			token = mObjTestInfo.getInput().split(";");
			mStrParam = new String[token.length];

			for (int i = 0; i < token.length; i++){
				mStrParam[i] = token[i];
				Log.d(getString(R.string.app_name), "mStrParam[" + i + "] is " + mStrParam[i]);
			}

			if (mObjTestInfo.getTestItem().contentEquals("CMD_Mouse_Test")) {
				m_bOTGMouse_Wait = true;
			}

			//Check private file exist
			 if(mObjTestInfo.getTestItem().contentEquals("CMD_Update_TouchFw") && DATASET_SMMI.getModelName().contains("ME571"))
				 {

				 String iap = null;
				 String cmdParam = null;
				 String touchFW = null;

				 // With fewer than three parts, iap and touchFW stay null and are passed to the
				 // file checks as null.
				 if(mStrParam.length>=3)
		         {
					 iap = mStrParam[0];
					 cmdParam = mStrParam[1];
					 touchFW = mStrParam[2];
		         }


				 // A failed check schedules the fail result but does not return, so the rewrite
				 // and the thread still run. The thread's later result is ignored because
				 // doFinishTest acts only once.
				 if(!COMMON_FUNC.checkPrivateFileExist(mActivity, iap))
		         {
			          mObjTestInfo.setDescription("cannot find" + iap  );
					  Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				      doFinishTest(getString(R.string.intent_extra_Fail));
		         }

				 if(!COMMON_FUNC.checkPrivateFileExist(mActivity, touchFW))
		         {
			          mObjTestInfo.setDescription("cannot find " + touchFW);
					  Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				      doFinishTest(getString(R.string.intent_extra_Fail));
		         }

                 // Joins the IAP tool, its argument and the firmware file into one command, with
                 // both files under the app's private files directory. Index 3 then holds the
                 // expected output for the thread's check.
                 mStrParam[0] = packagename + "/" + iap + " " + cmdParam + " " + packagename + "/" + touchFW;
                 Log.d(getString(R.string.app_name), "Change ME571 mStrParam[0] to " + mStrParam[0]);
				 }

			 mActivityThread = new CMD_TestThread();
			 mActivityThread.start();

		}catch (Exception e){
			e.printStackTrace();
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	@Override
 	protected void onDestroy() {
        Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
 		// Reports fail if the activity is destroyed before a result was sent; if one was already
 		// scheduled, the flag makes this call a no-op.
 		doFinishTest(getString(R.string.intent_extra_Fail));
         super.onDestroy();
 	}

	@Override
	public void onPause() {
	    super.onPause();
	    // Turns off the exit animation.
	    overridePendingTransition(0, 0);
	}


	/**
	 * Runs the command off the main thread and always ends by reporting pass or fail through
	 * doFinishTest.
	 */
	private class CMD_TestThread extends Thread{
		@Override
		public void run() {

			if (mObjTestInfo.getTestItem().contentEquals("CMD_Mouse_Test")) {
				while (m_bOTGMouse_Wait != true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			boolean bCheckRet = false;
			try {
				// Branch order matters. A two-part input always takes the plain output check, even
				// for the model-specific items. A one-part input passes as soon as the command
				// runs without throwing.
				if(mStrParam.length == 2){
					bCheckRet = COMMON_FUNC.checkCmdOutput(mStrParam[0], mStrParam[1]);


				}else if((DATASET_SMMI.getModelName().contains("ME571") )&& mObjTestInfo.getTestItem().equalsIgnoreCase("CMD_Update_TouchFw") ){
					bCheckRet = COMMON_FUNC.checkCmdOutput(mStrParam[0], mStrParam[3]);

				}else if(mStrParam.length == 1){
					COMMON_FUNC.getSystemOutput(mStrParam[0]);
					bCheckRet=true;
				} else if( token.length == 4  && DATASET_SMMI.getModelName().equalsIgnoreCase("ASUS Tablet P1801-T") && mObjTestInfo.getTestItem().equalsIgnoreCase("CMD_OpenShort") ){
				   //-------------check 3 files------------------------
				   COMMON_FUNC.checkPrivateFileExist(mActivity, "SIS_openShort_P1801");
				   COMMON_FUNC.checkPrivateFileExist(mActivity, "SIS_openshort_MP_P1801.ini");
				   COMMON_FUNC.checkPrivateFileExist(mActivity, "SIS_openshort_PR_G_P1801.ini");

   			   // The first command prints a type number. With the newline removed, 0 selects the
   			   // command at index 2 and 1 selects the command at index 1, both checked against
   			   // index 3. Any other number leaves bCheckRet false.
   			   int openshot_type = Integer.valueOf(COMMON_FUNC.getSystemOutput(mStrParam[0]).replace("\n", ""));
   			   if ( openshot_type == 0 ){
   				 bCheckRet = COMMON_FUNC.checkCmdOutput(mStrParam[2], mStrParam[3]);
   			   }
   			   else if  ( openshot_type == 1 ){
   		    	 bCheckRet = COMMON_FUNC.checkCmdOutput(mStrParam[1], mStrParam[3]);
   			   }
   			   Log.d(getString(R.string.app_name), "openShort_"+"Type"+"=============="+openshot_type+"==============");
				}else if( token.length == 4  && DATASET_SMMI.getModelName().equalsIgnoreCase("ASUS Tablet P1801-T") && mObjTestInfo.getTestItem().equalsIgnoreCase("CMD_Check_Firmware") ){

			   	COMMON_FUNC.checkPrivateFileExist(mActivity, "SIS_showFWID_P1801");
			   	// Same type probe as the open-short branch: type 0 checks the index 1 output for
			   	// index 3, and type 1 checks it for index 2.
			   	int openshot_type = Integer.valueOf(COMMON_FUNC.getSystemOutput(mStrParam[0]).replace("\n", ""));
			   	if ( openshot_type == 0 ){
			   		bCheckRet = COMMON_FUNC.checkCmdOutput(mStrParam[1], mStrParam[3]);
			   	}else if  ( openshot_type == 1 ){
		    		bCheckRet = COMMON_FUNC.checkCmdOutput(mStrParam[1], mStrParam[2]);
			   	}

				} else if( token.length == 6  && DATASET_SMMI.getModelName().equalsIgnoreCase("ASUS Tablet P1801-T") && mObjTestInfo.getTestItem().equalsIgnoreCase("CMD_Calibration_openShort") ){
					// This branch only shows a toast; bCheckRet stays false, so the item reports
					// fail.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast toast = Toast.makeText(getApplicationContext(),
									"Volume UP", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});
				}else{
					// The remaining inputs, with three or more parts, go to doCmdTest with index 1
					// as the expected text.
					bCheckRet = doCmdTest(mStrParam[0], mStrParam[1]);
				}
			} catch (Exception e) {
				// An exception leaves bCheckRet false, so the result is fail with the exception
				// text as the description.
				mObjTestInfo.setDescription(e.toString());
			}

			if(bCheckRet){
				doFinishTest(getString(R.string.intent_extra_Pass));
			}else{
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}
	}

	/**
	 * Runs cmdString and checks its output. The memory item and any input of three or more parts
	 * are compared as numbers against indexes 1 and 2 of mStrParam; otherwise the output must
	 * contain passString, ignoring case.
	 */
	private boolean doCmdTest(String cmdString, String passString) {
		boolean bRet = false;

		String rtnString = COMMON_FUNC.getSystemOutput(cmdString);
		Log.d(getString(R.string.app_name), "return String is " + rtnString);

		// Indexes 1 and 2 of mStrParam are the lower and upper bounds, and both are exclusive.
		if(mObjTestInfo.getTestItem().equalsIgnoreCase("CMD_MemorySize_Test")){
			bRet=MemorySize_test(rtnString,Integer.valueOf(mStrParam[1]),Integer.valueOf(mStrParam[2]));
		}
		else if(mStrParam.length>=3){
			// The output has its newlines stripped and is parsed as an int. Non-numeric output
			// throws, and the thread turns that into a fail.
			bRet=Boundary_Test(rtnString.replace("\n", "").trim(),Integer.valueOf(mStrParam[1]),Integer.valueOf(mStrParam[2]));

		}else if(rtnString.toLowerCase().contains(passString.toLowerCase())){
			bRet = true;
		}else{
			bRet = false;
		}

		return bRet;
	}

	private boolean MemorySize_test(String rtnString,int iLowBound,int iUpBound)
	{
		boolean bRet=false;

		// Only the first line is read. Example: "MemTotal:  2048000 kB" becomes 2048000, which
		// passes with bounds 1000000 and 4000000.
		String tokens[] = rtnString.split("\n");
		String strMemTotal = tokens[0].replace("MemTotal:", " ").replace("kB", " ").trim();
		int iMemTotal = Integer.valueOf(strMemTotal);

		Log.d(getString(R.string.app_name), "MemTotal="+iMemTotal+",LowBound"+iLowBound+",UpBound"+iUpBound);
		if(iMemTotal>iLowBound && iMemTotal<iUpBound)
			bRet=true;
		else
			mObjTestInfo.setDescription(getString(R.string.CMD_Test_valueoutof_boundary));

		return bRet;
	}

	private boolean Boundary_Test(String rtnString,int iLowBound,int iUpBound)
	{
		boolean bRet=false;
		int value=Integer.valueOf(rtnString);

		Log.d(getString(R.string.app_name), "Value="+value+",LowBound"+iLowBound+",UpBound"+iUpBound);

		// Both bounds are exclusive: with bounds 10 and 20, the values 10 and 20 fail and 15
		// passes.
		if(value>iLowBound && value<iUpBound)
			bRet=true;
		else
			mObjTestInfo.setDescription(getString(R.string.CMD_Test_valueoutof_boundary));

		return bRet;
	}

	/**
	 * Sets the flag at once, then after a 2 second delay on the main thread stores the result,
	 * broadcasts the test info built by COMMON_FUNC, and finishes the activity.
	 */
	private void doFinishTest(final String test_result){
		if(!bDoFinishTest){
			bDoFinishTest = true;
			// called from CMD_TestThread too, so post to the main looper
			Handler handler = new Handler(Looper.getMainLooper());

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mObjTestInfo.setResult(test_result);
					Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
					mActivity.sendBroadcast(intent);
					mActivity.finish();
				}
			}, 2000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key, so Back and other keys cannot leave the test early.
		return true;
	}

	/**
	 * Shows a non-cancelable caution dialog whose OK button only dismisses it.
	 */
	private void doShowAlertMessage(String Msg) {
		new AlertDialog.Builder(this).setTitle(getString(R.string.Test_Caution)).setMessage(Msg)
		.setCancelable(false)
		.setNeutralButton(getString(R.string.layout_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
			}
		}).setCancelable(false).show();

	}

	private void initAutoUI() {
		TextView tvDes = (TextView) mActivity.findViewById(R.id.textView);
	    ProgressBar progressBar = (ProgressBar) mActivity.findViewById(R.id.progressBar);

	    RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams (
	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    // Scales to the display height against a 640 pixel base: on a height of 1280, the bottom
	    // margin is 40 px and the text size is 36 px.
	    pbParams.setMargins(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0f));
	    pbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    progressBar.setLayoutParams(pbParams);
	    tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0f);
	}
}
