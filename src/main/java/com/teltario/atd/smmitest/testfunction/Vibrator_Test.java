/*
 * Runs a manual vibrator test: a template screen shows a vibrator label, an on/off switch and
 * pass/fail buttons, and a pattern repeats while the switch is on. The switch starts checked and
 * onCreate starts the pattern. onPause cancels it, onResume restarts it if the switch is on, and
 * the switch listener toggles it. Pass or fail stops the vibration and reports through
 * doFinishTest, which sends a result only once. onDestroy reports Fail only if nothing was sent.
 * Every key is consumed, so the buttons are the only way to give a result.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

public class Vibrator_Test extends Activity implements View.OnClickListener {

	private Vibrator_Test mActivity;
	private Intent mIntent;
	private Vibrator mVibrator;
	/**
	 * Ensures only the first result is broadcast and finish is called once.
	 */
	private boolean bDoFinishTest = false;
	private OBJ_TEST_INFO mObjTestInfo;
	
	/**
	 * Kept as a field because onResume reads its state to decide whether to restart the vibration.
	 */
	private Switch sw_Vibrator;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			mActivity = this;
			mIntent  = mActivity.getIntent();

			if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}

			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());

			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);

		    // The layout template is shared; initUI reveals the vibrator row and sizes the pass
		    // and fail buttons.
		    this.getActionBar().hide();
			setContentView(R.layout.manual_template);
			initUI();

			mVibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			
			TextView tvVibrator = (TextView)mActivity.findViewById(R.id.tv_Vibrator);
			RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The right margin scales from a 360 px reference width, e.g. 720*20/360 = 40 px; the
			// text scales from a 640 px height, e.g. 36 px at 1280.
			tvParams.setMargins(0, 0, Math.round(DATASET_SMMI.getScreen_Display_Width()*20/360f), 0);
			tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
			tvVibrator.setLayoutParams(tvParams);
			tvVibrator.setText(getString(R.string.Vibrator_Test_Vibrator));
			tvVibrator.setTextColor(getResources().getColor(R.color.white));
			tvVibrator.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height()*18/640f);

			sw_Vibrator = (Switch)findViewById(R.id.sw_Vibrator);
			sw_Vibrator.setSwitchTextAppearance(mActivity, R.style.switchTextAppearance);
			sw_Vibrator.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height()*18/640f);
			sw_Vibrator.setTextColor(getResources().getColor(R.color.white));
			// Checked before the listener is attached, so no callback fires here, and the pattern
			// is started explicitly further down.
			sw_Vibrator.setChecked(true);
			sw_Vibrator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						// Pattern values alternate off and on in ms: wait 100, buzz 100, wait 100,
						// buzz 1000. Repeat index 0 loops the whole 1300 ms cycle until cancel is
						// called.
						mVibrator.vibrate(new long[] { 100, 100, 100, 1000 }, 0);
					}else{
						mVibrator.cancel();
					}
				}
			});
			
		    // The start button is hidden because vibration begins as soon as the screen opens.
		    mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.INVISIBLE);
			mActivity.findViewById(R.id.manual_template_Button_pass).setOnClickListener(mActivity);
			mActivity.findViewById(R.id.manual_template_Button_fail).setOnClickListener(mActivity);
		    mVibrator.vibrate(new long[] { 100, 100, 100, 1000 }, 0);
		} catch (Exception e) {
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

    @Override
    protected void onDestroy() {
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem()+" onDestroy");
		// A screen that finishes in onCreate is never paused, so the pattern started there stops here.
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		doFinishTest(getString(R.string.intent_extra_Fail));
        super.onDestroy();
    }

	@Override
	protected void onResume() {
		Log.d(getString(R.string.app_name), "onResume");
		// Restarts only if the switch is on; this also runs right after onCreate.
		if (sw_Vibrator.isChecked()) {
			mVibrator.vibrate(new long[] { 100, 100, 100, 1000 }, 0);
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.d(getString(R.string.app_name), "onPause");
		// Cancelled so the repeating pattern does not run on while the screen is not in the
		// foreground.
		mVibrator.cancel();
		overridePendingTransition(0,0);
		super.onPause();
	}

	/**
	 * Vibration is cancelled before reporting so it stops even before the screen is destroyed.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.manual_template_Button_fail: {
			mVibrator.cancel();
			mObjTestInfo.setDescription("Fail button is pressed!");
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
			break;
		}
		case R.id.manual_template_Button_pass: {
			mVibrator.cancel();
			Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem()+" PASS");
			doFinishTest(getString(R.string.intent_extra_Pass));
			break;
		}
		}
	}

	private void doFinishTest(String strResult) {

		if (!bDoFinishTest){
			bDoFinishTest = true;
			mObjTestInfo.setResult(strResult);
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
			mActivity.sendBroadcast(intent);
			mActivity.finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key, including back, so the test can end only through the pass or fail
		// buttons.
		return true;
	}

	/**
	 * Sizes scale from a 360x640 reference. On a 720x1280 screen the side padding is 48 px and the
	 * bottom padding 40 px. Each button is 284x80 px with 32 px text, pass at the bottom end and
	 * fail at the bottom start.
	 */
	private void initUI() {
		mActivity.findViewById(R.id.rl_Vibrator).setVisibility(View.VISIBLE);
		Button btnFail = (Button) mActivity.findViewById(R.id.manual_template_Button_fail);
		Button btnPass = (Button) mActivity.findViewById(R.id.manual_template_Button_pass);

		RelativeLayout rlManual = (RelativeLayout) mActivity.findViewById(R.id.manual_template_RelativeLayout01);
		rlManual.setPadding(Math.round(DATASET_SMMI.getScreen_Display_Width()*24/360f),
				0,
				Math.round(DATASET_SMMI.getScreen_Display_Width()*24/360f),
				Math.round(DATASET_SMMI.getScreen_Display_Height()*20/640f));

		RelativeLayout.LayoutParams btnPassParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams btnFailParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		btnPassParams.width = Math.round(DATASET_SMMI.getScreen_Display_Width()*142/360f);
		btnFailParams.width = Math.round(DATASET_SMMI.getScreen_Display_Width()*142/360f);
		btnPassParams.height = Math.round(DATASET_SMMI.getScreen_Display_Height()*40/640f);
		btnFailParams.height = Math.round(DATASET_SMMI.getScreen_Display_Height()*40/640f);

		btnPassParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		btnPassParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		btnFailParams.addRule(RelativeLayout.ALIGN_PARENT_START);
		btnFailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		btnPass.setLayoutParams(btnPassParams);
		btnFail.setLayoutParams(btnFailParams);
		btnFail.setTextSize(TypedValue.COMPLEX_UNIT_PX,DATASET_SMMI.getScreen_Display_Height()*16/640f);
		btnPass.setTextSize(TypedValue.COMPLEX_UNIT_PX,DATASET_SMMI.getScreen_Display_Height()*16/640f);
	}
}
