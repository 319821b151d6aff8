/*
 * Shows which touch panel variant the device reports and lets the operator confirm it. onCreate
 * splits the test input on ';' and runs the first field as a command unless it is "0". It maps the
 * exact output to a label shown in the text view. The test passes only when the operator presses
 * OK. doFinishTest first runs the optional second field as a follow-up command, then broadcasts
 * the result and finishes.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

public class TouchVender_Test extends Activity implements View.OnClickListener
{
	TouchVender_Test mActivity;
	protected Intent mIntent;
	/**
	 * Field 0 is the query command, or "0" to skip it. Field 1, if present, is run when the test
	 * finishes.
	 */
	private String[] mInputToken;
	private OBJ_TEST_INFO mObjTestInfo;
	private TextView m_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			mActivity = this;
			mIntent = mActivity.getIntent();
			if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));}
			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			mActivity.setTitle(mObjTestInfo.getTestItem());

			setContentView(R.layout.touch_vender);
			findViewById(R.id.touch_vender_Button_OK).setOnClickListener(mActivity);
			m_tv = (TextView)findViewById(R.id.touch_vender_textView);
			String retString = "";
			mInputToken  =  mObjTestInfo.getInput().split(";");
			// A command containing '>' goes through execShellCmd and any other through
			// getSystemOutput. The same split applies to the finishing command.
			if(!mInputToken[0].equals("0"))
			{
				if(mInputToken[0].contains(">")){
					retString = COMMON_FUNC.execShellCmd(mInputToken[0]);
				}else
					retString = COMMON_FUNC.getSystemOutput(mInputToken[0]);
			}
			Log.d(getString(R.string.app_name),"Touch vender return string is "+retString);
			// Matches compare the whole output, trailing newline included, ignoring case. Output
			// without that newline or with extra text falls to the generic label, which shows the
			// raw string. When field 0 is "0", retString stays empty and also lands there.
			if (retString.equalsIgnoreCase("000000001b\n")){
				m_tv.setText("Hanstouch");
			}else if(retString.equalsIgnoreCase("000000101b\n")){
				m_tv.setText("TPK 75 ohm");
			}else if(retString.equalsIgnoreCase("001000101b\n")){
				m_tv.setText("TPK 50 ohm");
			}else
				m_tv.setText("Other vender\ncardhu_pcbid is "+retString);
		}
		catch(Exception e)
		{
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}


	/**
	 * The null check covers failures before the input was split, when there is no follow-up
	 * command to run.
	 */
	private void doFinishTest(String result)
	{

		if(mInputToken != null && mInputToken.length > 1){
			if(mInputToken[1].contains(">")){
				COMMON_FUNC.execShellCmd(mInputToken[1]);
			}else
				COMMON_FUNC.getSystemOutput(mInputToken[1]);
		}
		mObjTestInfo.setResult(result);
		Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
		mActivity.sendBroadcast(intent);
		mActivity.finish();
	}
	/**
	 * Pressing OK is the only path to a pass.
	 */
	@Override
	public void onClick(View v)
	{
		try
		{
			switch(v.getId())
			{
			case R.id.touch_vender_Button_OK:
				Log.d(getString(R.string.app_name),mObjTestInfo.getTestItem()+" PASS");
				doFinishTest(getString(R.string.intent_extra_Pass));
				break;
			default:
				break;
			}
		}catch(Exception e)
		{
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}

	}
	/**
	 * Always returns true, so no key, Back included, leaves the screen; the operator must press
	 * OK.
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
