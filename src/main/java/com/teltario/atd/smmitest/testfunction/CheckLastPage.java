/*
 * Runs a check_last_page program from the app's files directory and passes only when its output
 * contains both expected markers. onCreate checks the dataset and parses the test info. For
 * "Factory" items it first requires the private file, then starts the doCheckLastPage thread,
 * which reports through doFinishTest. Items without "Factory" always fail, because the thread
 * never sets its pass flag for them.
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

public class CheckLastPage extends Activity
{
	CheckLastPage mActivity;
	private Intent mIntent;
	private OBJ_TEST_INFO mObjTestInfo;
	private String mRet;
	private Thread mThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			mActivity = this;
			mIntent = mActivity.getIntent();

			// Returning here keeps a failed init from going on to set up the screen or start the
			// thread.
			if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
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
			
			// For Factory items a missing executable fails at once, without starting the thread.
			if(mObjTestInfo.getTestItem().contains("Factory"))
			{
				if(!COMMON_FUNC.checkPrivateFileExist(mActivity, "check_last_page")){
					mObjTestInfo.setDescription("cannot find TF2_LastPage.ekt!");
					Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
					doFinishTest(getString(R.string.intent_extra_Fail));
				}
				else{
					mThread = new doCheckLastPage();
					mThread.start(); 
				}
			}	
			else{
				mThread = new doCheckLastPage();
				mThread.start(); 
			}

					  
	   }
		catch (Exception e)
		{
			e.printStackTrace();
	   	mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}
	
	private class doCheckLastPage extends Thread
	{
		@Override
		public void run()
		{		
			boolean check_last_page;
			check_last_page=false;
			
			// Only Factory items run the command. Others fall through with check_last_page false
			// and are reported as fails.
			if(mObjTestInfo.getTestItem().contains("Factory"))
			{
				mRet = COMMON_FUNC.getSystemOutput("/data/data/com.teltario.atd.smmitest/files/check_last_page");
				Log.d(getString(R.string.app_name), "execute check last page return following message\n"+mRet);   
				// Both substrings must appear. Output containing only "Fix Base in ROM" still
				// fails.
				if(!mRet.contains("Fix Base in ROM") || !mRet.contains("Fix DISC in ROM") )
					Log.e(getString(R.string.app_name), "check last page fail!");
				else
				{
					Log.d(getString(R.string.app_name), "check last page pass!");
					check_last_page=true;
				}
			}												    
			
			if (check_last_page==true)
				doFinishTest(getString(R.string.intent_extra_Pass));
			else
			{
			   mObjTestInfo.setDescription("check last page final fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo .getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}
	}
	
	/**
	 * "0" maps to RESULT_OK and anything else to RESULT_CANCELED. The same info is broadcast
	 * before finishing. The worker thread calls this too.
	 */
	private void doFinishTest(String strRet)
	{
		mObjTestInfo.setResult(strRet);

		if (strRet.equals("0"))
			mActivity.setResult(RESULT_OK, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));
		else
			mActivity.setResult(RESULT_CANCELED, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));

		Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
		this.sendBroadcast(intent);

		mActivity.finish();
	}
	
	/**
	 * Consumes every key, so back and other keys cannot interrupt the check.
	 */
	@Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return true;
	}
}
