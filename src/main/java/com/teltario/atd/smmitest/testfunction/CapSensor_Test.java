/*
 * Runs a semi-automatic proximity/cap sensor test that walks through a sequence of expected
 * Near/Away readings. onCreate parses the test input into up to four expected values and labels
 * one row of the layout for each. A background doPadTest thread reads a status command every 200
 * ms and posts each reading to a Handler on the main thread. That Handler updates the display and
 * moves mTestStep forward when the reading matches the current step. The thread and the handler
 * share finishTest, mTestStep and the latest reading. Completing the last step reports Pass, and
 * the Fail button or onDestroy reports Fail, through one-shot doFinishTest.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.CheckItem;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.File;
import java.util.LinkedList;

public class CapSensor_Test extends Activity implements View.OnClickListener {

	private CapSensor_Test mActivity;
	private OBJ_TEST_INFO mObjTestInfo;
	private Intent mIntent;
	/**
	 * Holds the four result rows in layout order. Step i of the spec is shown in row i.
	 */
	private LinkedList<CheckItem> itemPool = new LinkedList<CheckItem>();
	private TextView mTextView;
	private String AtdInterfaceCmd = "/data/data/ProximityStatus 0";
	boolean mTesting = false;
	/**
	 * An expected value equal to this is labelled "Near", and any other value is labelled "Away".
	 * The poller maps a Near reading to 0.
	 */
	int 	mNearValue = 0;
	/**
	 * Expected readings in order, parsed from the semicolon-separated test input.
	 */
	private int[] mTestStepSpec;
	/**
	 * Ends the polling loop. It is set by the Fail button and by completing the last step.
	 */
	private boolean finishTest;
	/**
	 * Index of the next expected step. It is only read and advanced in handleMessage on the main
	 * thread.
	 */
	private int mTestStep;
	private boolean mTurnOnSensor;

	public void onCreate(Bundle savedInstanceState) {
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
			setContentView(R.layout.halfauto_template);
			mActivity.findViewById(R.id.halfauto_template_Button_fail).setOnClickListener(mActivity);
			mTextView = (TextView) mActivity.findViewById(R.id.halfauto_template_TextView01);

			itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl1), (ImageView) findViewById(R.id.imgWell1), (TextView) findViewById(R.id.halfauto_template_tv1)));
			itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl2), (ImageView) findViewById(R.id.imgWell2), (TextView) findViewById(R.id.halfauto_template_tv2)));
			itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl3), (ImageView) findViewById(R.id.imgWell3), (TextView) findViewById(R.id.halfauto_template_tv3)));
			itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl4), (ImageView) findViewById(R.id.imgWell4), (TextView) findViewById(R.id.halfauto_template_tv4)));

			initHalfautoUI();

			// For example, the input "0;1;0" gives three steps labelled Near, Away, Near, and the
			// fourth row is hidden. Five or more tokens make the test fail.
			String[] token = mObjTestInfo.getInput().split(";");
			if (token.length > itemPool.size()) {
				mObjTestInfo.setDescription("Number of Test Step must be equal to or smaller than 4");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			} else {

			AtdInterfaceCmd = "cat /data/data/cap_status";

			mTestStepSpec = new int[token.length];
			int tmpIndex = 0;
			for (tmpIndex = 0; tmpIndex < mTestStepSpec.length; tmpIndex++) {
				// A token that is not an integer throws NumberFormatException, which the outer
				// catch turns into a Fail result.
				mTestStepSpec[tmpIndex] = Integer.valueOf(token[tmpIndex]);
				if (mTestStepSpec[tmpIndex] == mNearValue)
					itemPool.get(tmpIndex).getTextView().setText("Near");
				else
					itemPool.get(tmpIndex).getTextView().setText("Away");
			}
			// tmpIndex equals the step count here, so only rows past the last step are hidden.
			for (int i = tmpIndex; i < itemPool.size(); i++)
				itemPool.get(i).getRelativeLayout().setVisibility(View.INVISIBLE);
			mTestStep = 0;
			mTurnOnSensor = true;
			// The thread object is built on the main thread, which also builds its Handler field,
			// so messages are handled on the main looper.
			new doPadTest().start();
			}
		} catch (Exception e) {
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.halfauto_template_Button_fail:
			// Stops the poller before the result is reported.
			finishTest = true;
			mObjTestInfo.setDescription("Fail button is pressed!");
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		if (mTurnOnSensor) {
			mTurnOnSensor = false;
		}

		// The test ends as Fail unless a Pass or Fail was already reported, in which case this
		// call does nothing.
		doFinishTest(getString(R.string.intent_extra_Fail));
	}

	private boolean bDoFinishTest = false;
	/**
	 * The first call wins, so the poller, the button and onDestroy never send more than one
	 * broadcast between them.
	 */
	private void doFinishTest(String result) {
		if (!bDoFinishTest) {
			bDoFinishTest = true;
			mObjTestInfo.setResult(result);
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
			mActivity.sendBroadcast(intent);
			mActivity.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// consume all keys, including BACK, while testing
		return true;
	}

	/**
	 * Scales to a 360 by 640 reference. On a 1920-high display, the top padding is 1920*80/640 =
	 * 240 px and the row text is 1920*18/640 = 54 px.
	 */
	private void initHalfautoUI() {
		final Button btnFail = (Button) mActivity.findViewById(R.id.halfauto_template_Button_fail);
		final TextView tvDes = (TextView) mActivity.findViewById(R.id.halfauto_template_TextView01);
		final View vLine = mActivity.findViewById(R.id.halfauto_vLine);
		RelativeLayout rlHalfauto = (RelativeLayout) mActivity.findViewById(R.id.halfauto_template_RelativeLayout01);

		rlHalfauto.setPadding(Math.round(DATASET_SMMI.getScreen_Display_Width() * 24 / 360.0F), Math.round(DATASET_SMMI.getScreen_Display_Height() * 80 / 640.0F), Math.round(DATASET_SMMI.getScreen_Display_Width() * 24 / 360.0F), Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F));

		android.widget.RelativeLayout.LayoutParams vLineParams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The divider height is a fixed 3 px and does not scale with the display.
		vLineParams.height = 3;
		vLineParams.setMargins(0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F), 0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F));
		vLineParams.addRule(RelativeLayout.BELOW, R.id.halfauto_template_TextView01);
		vLine.setLayoutParams(vLineParams);

		btnFail.setHeight(Math.round(DATASET_SMMI.getScreen_Display_Height() * 40 / 640.0F));

		for (int i = 0; i < itemPool.size(); i++) {
			android.widget.RelativeLayout.LayoutParams relativeParams = (android.widget.RelativeLayout.LayoutParams)itemPool.get(i).getRelativeLayout().getLayoutParams();
			relativeParams.setMargins(0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 15 / 640.0F), 0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 15 / 640.0F));
			itemPool.get(i).getRelativeLayout().setLayoutParams(relativeParams);
			itemPool.get(i).getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F);
			itemPool.get(i).getTextView().setPadding(Math.round(DATASET_SMMI.getScreen_Display_Height() * 15 / 640.0F), 0, 0, 0);
		}

		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F);
	}

	/**
	 * Polls the cap sensor status and advances the test steps.
	 */
	class doPadTest extends Thread {
		File mfile;
		private float mmEventValue;

		public void run() {
			try {
				while (!finishTest) {

					// Newlines are removed so that an exact match such as "0" or "Near" can
					// succeed on command output.
					String cmdRet = COMMON_FUNC.getSystemOutput(AtdInterfaceCmd).replace("\n", "");
					Log.d(getString(R.string.app_name), "ProximityStatus is " + cmdRet);

					// Far or "0" maps to 1, and Near or "1" maps to 0. Exact matches are checked
					// before the contains tests, so output holding both words counts as Far.
					if (cmdRet.equalsIgnoreCase("Far") || cmdRet.equalsIgnoreCase("0") || cmdRet.contains("Far")) {
						mmEventValue = 1;
					} else if (cmdRet.equalsIgnoreCase("Near") || cmdRet.equalsIgnoreCase("1") || cmdRet.contains("Near")) {
						mmEventValue = 0;
					} else {
						// Unknown output gives -1, which matches no step, and a message is still
						// posted.
						mmEventValue = -1;
						Log.e(getString(R.string.app_name), "Execute " + AtdInterfaceCmd + " return msg undefined!");
					}
					// The message carries no data. handleMessage reads mmEventValue directly, so
					// it sees whichever reading was stored most recently.
					mHandler.sendMessage(mHandler.obtainMessage());
					// Sets the polling interval to about five readings per second, until
					// finishTest is set.
					Thread.sleep(200);
				}
			} catch (Exception e) {
				mObjTestInfo.setDescription(e.toString());
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				e.printStackTrace();
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}

		/**
		 * Created when the doPadTest object is constructed, which happens on the main thread, so
		 * handleMessage may update views.
		 */
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A value of 1 shows the CapSensor_Test_ObjectNear string. A value of 0 or -1
				// shows the CapSensor_Test_ObjectAway string.
				if(mmEventValue > 0) {
					mTextView.setText(getString(R.string.CapSensor_Test_ObjectNear));
				}
				else {
					mTextView.setText(getString(R.string.CapSensor_Test_ObjectAway));
				}
				mTextView.invalidate();

				// A step advances only when the reading equals its expected value. For the spec
				// 0,1,0, readings 1,0,0,1,0 advance at the second, fourth and fifth readings. A
				// reading that does not match leaves the step where it is.
				if (mTestStep < mTestStepSpec.length && mTestStepSpec[mTestStep] == mmEventValue) {
					itemPool.get(mTestStep).getTextView().setTextColor(Color.WHITE);
					itemPool.get(mTestStep).getImageView().setVisibility(View.VISIBLE);
					mTestStep = mTestStep + 1;
					// Once the last step matches, the loop flag is set so the thread stops, and
					// Pass is reported.
					if (mTestStep >= mTestStepSpec.length) {
						mTurnOnSensor = false;
						finishTest = true;
						doFinishTest(getString(R.string.intent_extra_Pass));
					}
				}
			}
		};
	}
}
