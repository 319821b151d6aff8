/*
 * Runs a manual FM check: the operator presses Start to run the fmtest command with a channel
 * taken from the test input, listens on a wired headset, then presses Pass or Fail. onCreate runs
 * the headset command with argument 1, parses the channel, sets music volume to maximum and warns
 * when no wired headset is present. Start runs the command on a RunCmdThread whose handler updates
 * the UI; Pass and Fail run the "0 0" command synchronously and then call doFinishTest.
 * doFinishTest is one-shot: it runs the headset command with argument 0, sets the activity result,
 * broadcasts the test info and finishes.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.IOException;

public class FM_Test extends Activity implements View.OnClickListener
{
	private FM_Test mActivity;
	private OBJ_TEST_INFO mObjTestInfo;
	private Intent mIntent;
	private AudioManager mAudioManager;
	/**
	 * Channel parsed from the test input; commands pass it multiplied by 100, so input 98 becomes
	 * 9800.
	 */
	private int m_iFM_Channel;
	/**
	 * Command line shared with RunCmdThread: onClick sets it before starting the thread, and run
	 * reads it.
	 */
	private String Enable_cmd;
	/**
	 * Progress of the Start command: 0 idle, 1 running, 2 finished; the RunCmdThread handler reads
	 * it to pick the toast.
	 */
	public int nStatus = 0;
	
	private boolean bDoFinishTest = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        try{
        	super.onCreate(savedInstanceState);
        	mActivity = this;
            mIntent = mActivity.getIntent();
            
            if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
            	mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
            	mObjTestInfo.setDescription("init SMMI fail!");
	    		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
	    		doFinishTest(getString(R.string.intent_extra_Fail));
            }
            
            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
            
            String sADBCmd = "/data/data/Headset_Test "+1;
    		COMMON_FUNC.getSystemOutput(sADBCmd);
    		Log.e(getString(R.string.app_name), "cmd " + sADBCmd);
    		// This sleep and the one below run on the main thread, so the screen waits about five
    		// seconds before the buttons are wired.
    		Thread.sleep(1000);
            
            
    		mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
    		mActivity.setTitle(mObjTestInfo.getTestItem());
            setContentView(R.layout.manual_template);
    		initUI();
    		
    		// Non-numeric input throws NumberFormatException, which the catch turns into a Fail.
    		m_iFM_Channel = Integer.valueOf(mObjTestInfo.getInput()).intValue();
    		Log.i("FM_Test", "set FM_Channel = "+m_iFM_Channel);
    		
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC
                  , mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                  , AudioManager.FLAG_PLAY_SOUND);
            
        	Thread.sleep(4000);
        	// With no wired headset, a non-cancelable dialog appears. Pressing OK fails the test
        	// only if the headset is still absent; otherwise the test continues.
        	if(!mAudioManager.isWiredHeadsetOn())
    			doShowAlertMessage(getString(R.string.FM_Test_plugin_earphone));
        	
        	mActivity.findViewById(R.id.manual_template_Button_start).setOnClickListener(mActivity);
        	mActivity.findViewById(R.id.manual_template_Button_pass).setOnClickListener(mActivity);
        	mActivity.findViewById(R.id.manual_template_Button_fail).setOnClickListener(mActivity);

        	nStatus = 0;

        	mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.VISIBLE);
    		mActivity.findViewById(R.id.manual_template_Button_pass).setVisibility(View.VISIBLE);
    		mActivity.findViewById(R.id.manual_template_Button_fail).setVisibility(View.VISIBLE);
        }catch(Exception e){
        	Log.e(getString(R.string.app_name), e.getMessage());
        	doFinishTest(getString(R.string.intent_extra_Fail));
        }
    }
	
	
	@Override
	 public void onPause() {
	        super.onPause();
	        overridePendingTransition(0, 0);
	  }
	 
	@Override
	protected void onDestroy(){
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}
	
	private void doShowAlertMessage(String Msg){
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.Test_Caution))
			.setMessage(Msg)
			.setCancelable(false)
			.setNeutralButton(getString(R.string.layout_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!mAudioManager.isWiredHeadsetOn())
						doFinishTest(getString(R.string.intent_extra_Fail));
				}
			}).show();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.manual_template_Button_start:
			nStatus = 0;

			// Start uses arguments "0 1" plus the channel times 100, e.g. channel 98 gives
			// "/data/data/fmtest 0 1 9800"; the command runs on a worker so the UI keeps
			// responding while it executes.
			Enable_cmd = "/data/data/fmtest 0 1 " + m_iFM_Channel * 100;

			Thread mThread = new RunCmdThread();

			mThread.start();
			break;
		case R.id.manual_template_Button_pass:
			// Pass and Fail run the "0 0" variant on the UI thread and wait for it to exit before
			// reporting; its exit code is only logged.
			Enable_cmd = "/data/data/fmtest 0 0 " + m_iFM_Channel * 100;
			int ret = executeAsRoot(Enable_cmd);
        	
	    	Log.i("FM_Test","ret = "+ret);
			
			Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
			doFinishTest(getString(R.string.intent_extra_Pass));
			break;
		case R.id.manual_template_Button_fail:
			Enable_cmd = "/data/data/fmtest 0 0 " + m_iFM_Channel * 100;
			int ret2 = executeAsRoot(Enable_cmd);
        	
	    	Log.i("FM_Test","ret = "+ret2);
	    	
			mObjTestInfo.setDescription("Fail button is pressed!");
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runtime.exec splits the line on whitespace; the method blocks until the process exits and
	 * returns its exit code, or -1 if starting or waiting throws.
	 */
	private int executeAsRoot(String command){
        int exitVal = -1;
        try {
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            exitVal = process.exitValue();
            Log.i("executeAsRoot","Exit value is:"+ exitVal);
        } catch (IOException e) {
            Log.e("executeAsRoot", e.getLocalizedMessage(), e);
        } catch (InterruptedException e) {
            Log.e("executeAsRoot", e.getLocalizedMessage(), e);
        }
        return exitVal;
    }
	
	class RunCmdThread extends Thread{

		/**
		 * The handler is created when the thread object is constructed in onClick on the main
		 * thread, so handleMessage runs there. It reads nStatus when each message is handled, not
		 * when it was sent.
		 */
		Handler mHandler = new Handler() {
			@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			if (nStatus == 1){
    				mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.INVISIBLE);
    				Toast.makeText(FM_Test.this, getString(R.string.FM_Test_Start), Toast.LENGTH_SHORT).show();
    			}

    			if (nStatus == 2){
    				Toast.makeText(FM_Test.this, getString(R.string.FM_Test_Finish), Toast.LENGTH_SHORT).show();
    			}
			}
		};

		@Override
		public void run() {

			// Status 1 hides Start and shows the start toast before the command runs; status 2
			// shows the finish toast once the command exits.
			nStatus = 1;
			mHandler.sendMessage(mHandler.obtainMessage());
			int ret = executeAsRoot(Enable_cmd);
        	
	    	Log.i("FM_Test","ret = "+ret);
	    	nStatus = 2;
			mHandler.sendMessage(mHandler.obtainMessage());
		}
	}
	
	/**
	 * Unlike the sensor test, this reports and finishes immediately on the calling thread rather
	 * than after a delay.
	 */
	private void doFinishTest(String result)
	{
		if(!bDoFinishTest)
		{
			bDoFinishTest = true;
			
			String sADBCmd = "/data/data/Headset_Test "+0;
    		COMMON_FUNC.getSystemOutput(sADBCmd);
    		Log.e(getString(R.string.app_name), "cmd " + sADBCmd);
    		mObjTestInfo.setResult(result);
    		// Result "0" sets RESULT_OK and any other value RESULT_CANCELED; the same test info is
    		// also broadcast.
    		if(result.equals("0")){
                mActivity.setResult(RESULT_OK, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));
            }else{
                mActivity.setResult(RESULT_CANCELED, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));
            }
    		final Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
    		mActivity.sendBroadcast(intent);
    		mActivity.finish();
		}
	}
	
	private void initUI()
	{
		Button btnFail = (Button) mActivity.findViewById(R.id.manual_template_Button_fail);
		Button btnPass = (Button) mActivity.findViewById(R.id.manual_template_Button_pass);
		Button button = (Button) mActivity.findViewById(R.id.manual_template_Button_start);
		TextView tvDes = (TextView) mActivity.findViewById(R.id.manual_template_TextView01);
		RelativeLayout rlManual = (RelativeLayout)mActivity.findViewById(R.id.manual_template_RelativeLayout01);
		
		// Sizes scale against a 360x640 reference: on a 720x1280 screen the side padding is 48 px,
		// and each Pass/Fail button is 284 px wide and 80 px high.
		rlManual.setPadding(Math.round(DATASET_SMMI.getScreen_Display_Width()*24/360f), 0, Math.round(DATASET_SMMI.getScreen_Display_Width()*24/360f), Math.round(DATASET_SMMI.getScreen_Display_Height()*20/640f));
		tvDes.setPadding(0, Math.round(DATASET_SMMI.getScreen_Display_Height()*80/640f), 0, 0);
		
		btnFail.setHeight(Math.round(DATASET_SMMI.getScreen_Display_Height()*40/640f));
		btnPass.setHeight(Math.round(DATASET_SMMI.getScreen_Display_Height()*40/640f));
		btnFail.setWidth(Math.round(DATASET_SMMI.getScreen_Display_Width()*142/360f));
		btnPass.setWidth(Math.round(DATASET_SMMI.getScreen_Display_Width()*142/360f));
		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height()*18/640f);
	}
}
