/*
 * Runs a calibration and open/short check made of shell commands taken from the test input, and
 * starts it when the operator presses volume up. onCreate loads the test info, shows instructions,
 * splits the semicolon-separated input into mStrParam and starts Calibra_openshort_Thread. The
 * worker polls volup once a second; dispatchKeyEvent sets it on the UI thread. The worker then
 * runs the configured commands and reports pass or fail through doFinishTest, which records the
 * result, broadcasts it and finishes.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

public class Calibration_Openshort extends Activity
{
	private Calibration_Openshort mActivity;
	protected Intent mIntent;
	private OBJ_TEST_INFO mObjTestInfo;
	private boolean volup = false;
	private boolean work_finish = false;
	private Calibra_openshort_Thread cali_open_thread;
   private TextView mTextView;
   String[] mStrParam;
   public static String TAG = "CHN";
	/**
	 * Only volume up is consumed and returns true; other keys are reported unhandled without
	 * calling super.
	 */
	@Override
   public boolean dispatchKeyEvent(KeyEvent event)
	{
      boolean bRet = false;

      switch (event.getKeyCode())
      {
      	case KeyEvent.KEYCODE_VOLUME_UP:
      		// Setting this flag releases the worker thread from its one-second wait loop.
      		volup = true;
      		 mTextView = (TextView) mActivity.findViewById(R.id.textView2);
             mTextView.setText("Start test! Please wait!");
             mTextView.setTextSize(80);
             mTextView.setTextColor(Color.YELLOW);
             mTextView = (TextView) mActivity.findViewById(R.id.textView3);
             mTextView.setText("Testing...");
             mTextView.setTextSize(120);
             mTextView.setTextColor(Color.GREEN);
      		bRet=true;
      		break;
      	
         default:
				break;
      }
      return bRet;
   }
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			mActivity = this;
			mIntent = mActivity.getIntent();

			if (!DATASET_SMMI.checkDATASET_SMMI(mActivity))
			{
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}

			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			mActivity.setTitle(mObjTestInfo.getTestItem());
         setContentView(R.layout.calibration_openshort);
         
         mTextView = (TextView) mActivity.findViewById(R.id.textView1);
         mTextView.setText("Please press volume up key to do Calibration & openShort!!!");

         mTextView = (TextView) mActivity.findViewById(R.id.textView2);
         mTextView.setText("Please press volume up key!!!");

         mTextView = (TextView) mActivity.findViewById(R.id.textView3);
         mTextView.setText("");
         
         // The return values are ignored, so a missing file does not stop the test here.
         COMMON_FUNC.checkPrivateFileExist(mActivity, "SIS_calibration_P1801");
         COMMON_FUNC.checkPrivateFileExist(mActivity, "18.4_V05FW_HalfSystem_QunzewithLCM_1D.csv");
         COMMON_FUNC.checkPrivateFileExist(mActivity, "18.4_V06FW_HalfSystem_GS_2D_1D_0129.csv");
         
         String[] Token;
         // The worker reads mStrParam[0] to [5], so the input needs at least six fields, for
         // example "a;b;c;d;e;f" giving six entries.
         Token = mObjTestInfo.getInput().split(";");
         mStrParam = new String[Token.length];
         for (int idx = 0; idx < Token.length; idx++)
         {
         	mStrParam[idx] = Token[idx];
         }
         // For any other test item no worker starts, and the screen keeps showing the prompts.
         if (mObjTestInfo.getTestItem().equalsIgnoreCase("Calibration_Openshort"))
         {
         	do_calibra_openshort();
         }
         
		}
		catch (Exception e)
		{
			mObjTestInfo.setDescription(e.toString());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	/**
	 * "0" maps to RESULT_OK and anything else to RESULT_CANCELED. The same info is also broadcast
	 * before finishing. It is called from both the UI thread and the worker.
	 */
	private void doFinishTest(String strRet)
	{
		mObjTestInfo.setResult(strRet);

		if (strRet.equals("0"))
			mActivity.setResult(RESULT_OK, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));
		else
			mActivity.setResult(RESULT_CANCELED, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));

		Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
		mActivity.sendBroadcast(intent);
		mActivity.finish();
	}

	private class Calibra_openshort_Thread extends Thread
	   {
	   	public Calibra_openshort_Thread()
         {
         }

	      @Override
	      public void run()
	      {
	      	try
	         {
	      		// Wait until the volume up key has been pressed
	      		while(!volup)
	        			Thread.sleep(1000);   
	        			
	               boolean bCheckRet = false;
	               // First gate: the output of command 0 is checked against expected value 1. If
	               // it does not match, the test fails without reading the type.
	               bCheckRet=COMMON_FUNC.checkCmdOutput(mStrParam[0], mStrParam[1]);
	               
	               if(bCheckRet)
	               {
	            	   // Command 2 must print an integer. For example, "1\n" becomes 1 and selects
	            	   // command 3, and 0 selects command 4; both are checked against value 5. Any
	            	   // other number leaves work_finish false, giving a fail. Non-numeric output
	            	   // throws and is reported as a fail with the exception text.
	            	   int openshot_type=Integer.valueOf(COMMON_FUNC.getSystemOutput(mStrParam[2]).replace("\n", ""));
	            	   
	            	   if(openshot_type==0)
	            		   work_finish=COMMON_FUNC.checkCmdOutput(mStrParam[4], mStrParam[5]);
	            	   else if(openshot_type==1)
	            		   work_finish=COMMON_FUNC.checkCmdOutput(mStrParam[3], mStrParam[5]);
	            	   
	            	   if(work_finish)
	            	   {
	            		    doFinishTest(getString(R.string.intent_extra_Pass));
							return;
	            	   }
	            	   else
	            	   	 doFinishTest(getString(R.string.intent_extra_Fail));
	            	}
	               else
	               	doFinishTest(getString(R.string.intent_extra_Fail));				   	
	         }
	         catch (Exception e)
	         {
	         	mObjTestInfo.setDescription(e.toString());
	         	doFinishTest(getString(R.string.intent_extra_Fail));
	         }
	      }
	   }

			private boolean do_calibra_openshort()
			{
				cali_open_thread = new Calibra_openshort_Thread();
				cali_open_thread.start();
				return true;
			}


	
}
