/*
 * Runs a manual operator check: the test item and input come from the launching intent, a prompt
 * chosen by test item name is shown, and the operator presses pass or fail. The input string is
 * split on semicolons. The first token is run as a command when the screen opens, and the second
 * when the test ends. doFinishTest is the single exit point: a flag makes it run once, and it
 * appends a PASS or FAIL line to a results file, broadcasts the test info and finishes the
 * activity. Touchpad items hide the pass button until a back key or touch movement shows it.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.common.TXT_HANDLER;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.File;

public class OPCheck_Test extends Activity implements View.OnClickListener {
	OPCheck_Test mActivity;
	protected Intent mIntent;
	
	private TextView m_tv;
	
	/**
	 * Semicolon-separated input: index 0 is the start command (skipped when it is "0") and index 1
	 * is the optional finish command. It stays null until onCreate splits it, which doFinishTest
	 * checks before using it.
	 */
	private String[] mInputToken;
	private OBJ_TEST_INFO mObjTestInfo;
	/**
	 * Set by the first doFinishTest call so that later calls, such as the one from onDestroy after
	 * a button press, do nothing.
	 */
	private boolean bDoFinishTest = false;
	
	protected void onCreate(Bundle savedInstanceState) {
        try {
        	super.onCreate(savedInstanceState);
        	mActivity = this;
	        mIntent = mActivity.getIntent();
	        
	        if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
	        	mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
	        	mObjTestInfo.setDescription("init SMMI fail!");
	       	 	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
	    		doFinishTest(getString(R.string.intent_extra_Fail));
	        }
	        
	        mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());

			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			
			mActivity.setTitle(mObjTestInfo.getTestItem());
			
	        setContentView(R.layout.manual_template);
	        initUI();
	        mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.INVISIBLE);
			m_tv = (TextView) mActivity.findViewById(R.id.manual_template_TextView01);
			m_tv.setVisibility(View.VISIBLE);
			mActivity.findViewById(R.id.manual_template_Button_pass).setOnClickListener(mActivity);
			mActivity.findViewById(R.id.manual_template_Button_fail).setOnClickListener(mActivity);
		
	        
			// Input "cmdA;cmdB" gives ["cmdA","cmdB"]; input "0" gives a single token, so no start
			// command runs and no finish command exists.
			mInputToken = mObjTestInfo.getInput().split(";");
			
			if (!mInputToken[0].equals("0"))
			{
				// A command containing a redirect goes through execShellCmd; any other command is
				// run with getSystemOutput so its output can be logged.
				if (mInputToken[0].contains(">"))
				{
					COMMON_FUNC.execShellCmd(mInputToken[0]);
				}
				else
				{
					String retString = COMMON_FUNC.getSystemOutput(mInputToken[0]);
					Log.d(getString(R.string.app_name), "Execute command return " + retString);
				}
			}
	        
			// Both touchpad items hide the pass button so the operator must first act on the
			// touchpad; onKeyDown and onTouchEvent show it again.
			if (mObjTestInfo.getTestItem().equalsIgnoreCase("Dock_TouchPad_Test") ||
					mObjTestInfo.getTestItem().equalsIgnoreCase("Dock_TouchPad_Test2"))
			{
				m_tv.setText(getString(R.string.OPCheck_Test_press_TouchPad));
				mActivity.findViewById(R.id.manual_template_Button_pass).setVisibility(View.INVISIBLE);
			}
			else if (mObjTestInfo.getTestItem().equalsIgnoreCase("Dock_ChargeLED_Test"))
			{
				m_tv.setText(getString(R.string.OPCheck_Test_plugin_ChargerDock));
			}
			else if (mObjTestInfo.getTestItem().equalsIgnoreCase("Dock_HallSensor_Test"))
			{
				m_tv.setText(getString(R.string.OPCheck_Test_CheckScreen_TurnedOn));
			}
			else if (mObjTestInfo.getTestItem().equalsIgnoreCase("CameraFlash_Test"))
			{
				m_tv.setText(getString(R.string.OPCheck_Test_CheckCamera_Flash_Light));
			}
			else if (mObjTestInfo.getTestItem().equalsIgnoreCase("LED_Test_Orange") || 
					mObjTestInfo.getTestItem().equalsIgnoreCase("Dock_LED_Test_Orange"))
			{
				m_tv.setText(getString(R.string.OPCheck_Test_Check_OrangeLED_Light));
			}
			else if (mObjTestInfo.getTestItem().equalsIgnoreCase("LED_Test_Green") || 
					mObjTestInfo.getTestItem().equalsIgnoreCase("Dock_LED_Test_Green"))
			{
				m_tv.setText(getString(R.string.OPCheck_Test_Check_GreenLED_Light));
			}
			else if (mObjTestInfo.getTestItem().equalsIgnoreCase("LED_Test"))
			{
				m_tv.setText(getString(R.string.OPCheck_Test_Check_LED_Light));
			}
			else if (mObjTestInfo.getTestItem().equalsIgnoreCase("Flash_LED_Test"))
			{
				m_tv.setText(getString(R.string.OPCheck_Test_Check_FlashLED_Light));
			}
			else
			{
				m_tv.setText(getString(R.string.OPCheck_Test_Check_Test_Ok));
			}
		}
		catch(Exception e)
		{
			// Any failure while setting up the screen ends the test as a fail, with the exception
			// text as its description.
			mObjTestInfo.setDescription(e.toString());
	   	 	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}
	
	public void onPause() {
	    super.onPause();
	    overridePendingTransition(0, 0);
	}
	
    @Override
    protected void onDestroy() {
    	// Leaving the screen without a button press reports a fail; if a result was already sent,
    	// the flag makes this call a no-op.
    	Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
    	doFinishTest(getString(R.string.intent_extra_Fail));
        super.onDestroy();
    }
    
	private void doFinishTest(String result)
	{
		if (!bDoFinishTest)
		{
			bDoFinishTest = true;
			
		// The finish command runs before the result is recorded, under the same redirect rule as
		// the start command.
		if (mInputToken != null && mInputToken.length > 1)
		{
			if (mInputToken[1].contains(">"))
			{
				COMMON_FUNC.execShellCmd(mInputToken[1]);
			}
			else
			{
				String retMsg = COMMON_FUNC.getSystemOutput(mInputToken[1]);
				Log.d(getString(R.string.app_name), "doFinishTest execute command return " + retMsg);
			}
		}
		
		mObjTestInfo.setResult(result);
		
		try {
			File file = new File("/data/data/com.teltario.atd.smmitest/files/OPCheckResult.txt");
			if (!file.exists())
				file.createNewFile();
			// Only a result equal to "0" is written as PASS; every other value appends a FAIL
			// line, so the file gains one line per finished run.
			if (result.equals("0"))
				TXT_HANDLER.write_append(file, mObjTestInfo.getTestItem().toString() + "=PASS" + "\n");
			else
				TXT_HANDLER.write_append(file, mObjTestInfo.getTestItem().toString() + "=FAIL" + "\n");

		} catch (Exception e) {
			 Log.d(getString(R.string.app_name), "Exception:" + e.toString());
	            e.printStackTrace();
		}

		// The result broadcast goes out after the file write, even when that write threw, and
		// finish then closes the screen.
		Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
		mActivity.sendBroadcast(intent);
		mActivity.finish();
		}
	}
    
	public void onClick(View v) {
		try	{
			switch(v.getId()) {
				case R.id.manual_template_Button_pass:
	
					Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
					doFinishTest(getString(R.string.intent_extra_Pass));
					break;
				case R.id.manual_template_Button_fail:
					
					mObjTestInfo.setDescription("Fail button is pressed!");
	            	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
					doFinishTest(getString(R.string.intent_extra_Fail));
					break;
			}
		} 
		catch(Exception e) {
			mObjTestInfo.setDescription(e.toString());
	        Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first touchpad item reacts to the back key, by showing both buttons and a new
		// prompt; every key, back included, is consumed by returning true, so keys cannot leave
		// the screen.
		if (mObjTestInfo.getTestItem().equalsIgnoreCase("Dock_TouchPad_Test"))
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				mActivity.findViewById(R.id.manual_template_Button_pass).setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.manual_template_Button_fail).setVisibility(View.VISIBLE);
				m_tv.setText(getString(R.string.OPCheck_Test_TouchPad_MoveCursor));
				return true;
			}
		}
		
		return true;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// For the second touchpad item, any movement event reaching the activity reveals the
			// buttons; later moves only repeat the same settings.
			if (mObjTestInfo.getTestItem().equalsIgnoreCase("Dock_TouchPad_Test2"))
			{
				mActivity.findViewById(R.id.manual_template_Button_pass).setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.manual_template_Button_fail).setVisibility(View.VISIBLE);
				m_tv.setText(getString(R.string.OPCheck_Test_TouchPad_LeftButton));
			}
		}
		return super.onTouchEvent(event);
	}
	
	private void initUI() {
		Button btnFail = (Button) mActivity.findViewById(R.id.manual_template_Button_fail);
		Button btnPass = (Button) mActivity.findViewById(R.id.manual_template_Button_pass);
		Button button = (Button) mActivity.findViewById(R.id.manual_template_Button_start);
		TextView tvDes = (TextView) mActivity.findViewById(R.id.manual_template_TextView01);
		RelativeLayout rlManual = (RelativeLayout) mActivity.findViewById(R.id.manual_template_RelativeLayout01);
		
		// Sizes are scaled from a 360 by 640 reference layout: a 720 px wide display gets 24 * 720
		// / 360 = 48 px side padding, and a 1280 px tall display gets 40 * 1280 / 640 = 80 px tall
		// buttons.
		rlManual.setPadding(Math.round(24 * DATASET_SMMI.getScreen_Display_Width()/360.0f), 0, Math.round(24 * DATASET_SMMI.getScreen_Display_Width()/360.0f), Math.round(20 * DATASET_SMMI.getScreen_Display_Height()/640.0f));
		tvDes.setPadding(0, Math.round(80 * DATASET_SMMI.getScreen_Display_Height()/640.0f), 0, 0);
		btnFail.setHeight(Math.round(40 * DATASET_SMMI.getScreen_Display_Height()/640.0f));
		btnPass.setHeight(Math.round(40 * DATASET_SMMI.getScreen_Display_Height()/640.0f));
		btnFail.setWidth(Math.round(142 * DATASET_SMMI.getScreen_Display_Width()/360.0f));
		btnPass.setWidth(Math.round(142 * DATASET_SMMI.getScreen_Display_Width()/360.0f));
		// The size is given in raw pixels, so no density scaling is added on top of the ratio; a
		// 1280 px tall display yields 36 px text.
		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18/640.0f);
	}
	
}
