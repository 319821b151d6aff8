/*
 * Runs a semi-automatic proximity sensor test as an Activity. The intent input lists up to four
 * steps separated by semicolons, and each step asks the operator to cover or uncover the sensor
 * and is shown in one of four checklist rows. Readings arrive in onSensorChanged, are stored in
 * mmEventValue and handed to mHandler, which updates the prompt and advances mTestStep when the
 * reading matches the current step. Passing the last step, the fail button, a setup error and
 * destruction all go through doFinishTest, which reports once by broadcast and finishes. The
 * listener is registered in onResume and removed in onPause and on finish.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.CheckItem;

import java.util.LinkedList;

import static com.teltario.atd.smmitest.dataset.DATASET_SMMI.checkDATASET_SMMI;
import static com.teltario.atd.smmitest.dataset.DATASET_SMMI.getScreen_Display_Height;
import static com.teltario.atd.smmitest.dataset.DATASET_SMMI.getScreen_Display_Width;
import static com.teltario.atd.smmitest.dataset.DATASET_SMMI.getScreen_Orientation;

public class Proximity_Test extends Activity implements View.OnClickListener,
		SensorEventListener {
	private Proximity_Test mActivity;
	private OBJ_TEST_INFO mObjTestInfo;
	private Intent mIntent;
	private SensorManager mSensorManager;
	private Sensor mProximitySensor;
	/**
	 * Last distance from the sensor, written by onSensorChanged and read later by mHandler, since
	 * the message itself carries no data.
	 */
	private float mmEventValue;
	/**
	 * Index of the next step to satisfy; it also selects the matching row in itemPool.
	 */
	private int mTestStep;
	/**
	 * Parsed step codes, one per visible row; onCreate keeps the length at or below
	 * itemPool.size().
	 */
	private int[] mTestStepSpec;
	private TextView mTextView;
	/**
	 * The four checklist rows in layout order; row i shows step i.
	 */
	private LinkedList<CheckItem> itemPool = new LinkedList<CheckItem>();

	/**
	 * Set on the first doFinishTest call so that later calls, such as the Fail sent from onDestroy
	 * after a pass, are ignored.
	 */
	private boolean bDoFinishTest = false;

	/**
	 * Built on the thread that creates the activity, so handleMessage runs on the UI thread, where
	 * the views may be changed.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mmEventValue > 0) {
				mTextView.setText(getString(R.string.Proximity_Test_Near_Mes));
			} else {
				mTextView.setText(getString(R.string.Proximity_Test_Away_Mes));
			}
			mTextView.invalidate();
			// A step of 0 asks for near (distance 0), any other for away.
			if (mTestStep < mTestStepSpec.length
					&& (mTestStepSpec[mTestStep] == 0 ? mmEventValue == 0 : mmEventValue > 0)) {
				// A passed row gets white text and shows its check image.
				itemPool.get(mTestStep).getTextView()
						.setTextColor(Color.WHITE);
				itemPool.get(mTestStep).getImageView()
						.setVisibility(View.VISIBLE);
				mTestStep++;
				// Only the step that completes the list reports Pass.
				if (mTestStep >= mTestStepSpec.length) {
					Log.d(getString(R.string.app_name),
							mObjTestInfo.getTestItem() + " PASS");
					doFinishTest(getString(R.string.intent_extra_Pass));
				}
			}
		}
	};

	/**
	 * The sensor manager is fetched first because onPause, onResume and doFinishTest all use it,
	 * even when setup fails. Any exception during setup ends the test as Fail through the catch
	 * block.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mProximitySensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY);

			mActivity = Proximity_Test.this;
			mIntent = mActivity.getIntent();

			if (!checkDATASET_SMMI(mActivity)) {
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}

			// set screen orientation, and get value of class DATASET_SMMI
			mActivity.setRequestedOrientation(getScreen_Orientation());

			// get object from intent
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);

			// hide ActionBar
			getActionBar().hide();
			// show semi-automatic test template
			setContentView(R.layout.halfauto_template);

			itemPool.add(new CheckItem(
					(RelativeLayout) findViewById(R.id.halfauto_template_rl1),
					(ImageView) findViewById(R.id.imgWell1), (TextView) findViewById(R.id.halfauto_template_tv1)));
			itemPool.add(new CheckItem(
					(RelativeLayout) findViewById(R.id.halfauto_template_rl2),
					(ImageView) findViewById(R.id.imgWell2), (TextView) findViewById(R.id.halfauto_template_tv2)));
			itemPool.add(new CheckItem(
					(RelativeLayout) findViewById(R.id.halfauto_template_rl3),
					(ImageView) findViewById(R.id.imgWell3), (TextView) findViewById(R.id.halfauto_template_tv3)));
			itemPool.add(new CheckItem(
					(RelativeLayout) findViewById(R.id.halfauto_template_rl4),
					(ImageView) findViewById(R.id.imgWell4), (TextView) findViewById(R.id.halfauto_template_tv4)));

			// initialize UI
			initHalfautoUI();

			// initial button
			((Button) mActivity.findViewById(R.id.halfauto_template_Button_fail))
					.setOnClickListener(mActivity);

			// display the content with inputs
			mTextView = (TextView) mActivity
					.findViewById(R.id.halfauto_template_TextView01);

			// Each token is an integer step code. For example, "0;1;0" labels the rows Near, Away,
			// Near and hides the fourth row. More than four tokens fails, and a token that is not
			// a number throws NumberFormatException, which is caught and reported as Fail.
			String[] token = mObjTestInfo.getInput().split(";");
			if (token.length > itemPool.size()) {
				mObjTestInfo.setDescription("Number of Test Step must be equal to or smaller than "
						+ itemPool.size());
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			} else {
				mTestStepSpec = new int[token.length];
				int tmpIndex = 0;
				for (; tmpIndex < mTestStepSpec.length; tmpIndex++) {
					mTestStepSpec[tmpIndex] = Integer.valueOf(token[tmpIndex]);
					if (mTestStepSpec[tmpIndex] == 0) {
						itemPool.get(tmpIndex).getTextView()
								.setText(getString(R.string.Proximity_Test_Near));
					} else
						itemPool.get(tmpIndex).getTextView()
								.setText(getString(R.string.Proximity_Test_Away));
				}
				// Continues from where the previous loop stopped, hiding the rows that have no
				// step.
				for (; tmpIndex < itemPool.size(); tmpIndex++) {
					itemPool.get(tmpIndex).getRelativeLayout()
							.setVisibility(View.INVISIBLE);
				}
				mTestStep = 0;
			}
		} catch (Exception e) {
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	@Override
	protected void onDestroy() {
		// Reports Fail when the activity is destroyed before a result was sent; if a result was
		// already sent, the guard makes this a no-op.
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops readings while the activity is not in front, so steps cannot advance unseen.
		mSensorManager.unregisterListener(this);
		Log.d(getString(R.string.app_name), "onPause unregisterListener");
		// Zero animation resources turn off the transition animation.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Readings only start here, after onCreate has built mTestStepSpec and the rows that
		// mHandler uses.
		mSensorManager.registerListener(this, mProximitySensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		Log.d(getString(R.string.app_name), "onResume registerListener");
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// For a proximity sensor, values[0] is the distance in centimetres.
			mmEventValue = event.values[0];
			Log.d(getString(R.string.app_name), "Proximity sensor distance:" + mmEventValue
					+ " centimeters.");
			mHandler.sendMessage(mHandler.obtainMessage());
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.halfauto_template_Button_fail:
			mObjTestInfo.setDescription("Fail button is pressed!");
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
			break;
		}
	}

	/**
	 * Stops the sensor before reporting, so no further message can advance the steps after the
	 * result has been sent.
	 */
	private void doFinishTest(String result) {
		if (!bDoFinishTest) {
			bDoFinishTest = true;
			mSensorManager.unregisterListener(this);
			Log.d(getString(R.string.app_name), "doFinishTest unregisterListener");
			mObjTestInfo.setResult(result);
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
			mActivity.sendBroadcast(intent);
			mActivity.finish();
		}
	}

	/**
	 * Because every key is consumed, the only ways out are the fail button, passing all steps or a
	 * setup error.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//consume every key, BACK included
		return true;
	}

	/**
	 * Scales the layout against a 360 by 640 reference. For example, a display 1280 pixels high
	 * gets 160 px top padding, an 80 px button and 32 px button text.
	 */
	private void initHalfautoUI() {
		Button btnFail = (Button) mActivity.findViewById(R.id.halfauto_template_Button_fail);
		TextView tvDes = (TextView) mActivity.findViewById(R.id.halfauto_template_TextView01);
		View vLine = mActivity.findViewById(R.id.halfauto_vLine);

		RelativeLayout rlHalfauto = (RelativeLayout) mActivity
				.findViewById(R.id.halfauto_template_RelativeLayout01);
		rlHalfauto
				.setPadding(
						Math.round(getScreen_Display_Width() * 24 / 360f),
						Math.round(getScreen_Display_Height() * 80 / 640f),
						Math.round(getScreen_Display_Width() * 24 / 360f),
						Math.round(getScreen_Display_Height() * 20 / 640f));

		LayoutParams vLineParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The divider height stays at 3 px and is not scaled with the screen.
		vLineParams.height = 3;
		vLineParams.setMargins(0,
				Math.round(getScreen_Display_Height() * 20 / 640f), 0,
				Math.round(getScreen_Display_Height() * 20 / 640f));
		vLineParams.addRule(RelativeLayout.BELOW, R.id.halfauto_template_TextView01);
		vLine.setLayoutParams(vLineParams);

		LayoutParams btnFailParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		btnFailParams.height = Math.round(getScreen_Display_Height() * 40 / 640f);
		btnFailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnFail.setLayoutParams(btnFailParams);
		btnFail.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getScreen_Display_Height() * 16 / 640f);

		// Each row gets top and bottom margins of 15/640 of the screen height (30 px at a height
		// of 1280) and text sized at 18/640 of the height.
		for (int i = 0; i < itemPool.size(); i++) {
			LayoutParams relativeParams = (LayoutParams) itemPool.get(i)
					.getRelativeLayout().getLayoutParams();
			relativeParams.setMargins(
					0,
					Math.round(getScreen_Display_Height() * 15 / 640f),
					0,
					Math.round(getScreen_Display_Height() * 15 / 640f));
			itemPool.get(i).getRelativeLayout().setLayoutParams(relativeParams);
			
			itemPool.get(i).getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getScreen_Display_Height() * 18 / 640f);
			itemPool.get(i).getTextView().setPadding(
					Math.round(getScreen_Display_Height() * 15 / 640f), 0, 0, 0);
		}

		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getScreen_Display_Height() * 18 / 640f);
	}
}
