/*
 * Runs a hardware key test as an Android activity. onCreate builds an ordered key list, either one
 * key taken from the semicolon-separated test input or the model's keypad map loaded from a
 * per-model XML config, and draws one row per key. The shared iterator mItorTKM and the current
 * key mKeyItem walk that list in insertion order, skipping disabled keys, and onKeyUp advances
 * them when the awaited key is pressed and released. After the last key, the same activity
 * switches to a manual LED confirmation screen unless the input starts with NO_LED. Pass and fail
 * results go through doFinishTest, which broadcasts the result once and finishes.
 */
package com.teltario.atd.smmitest.testfunction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.common.DIALOG_HANDLER;
import com.teltario.atd.obj.OBJ_KEYPAD_KEY;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.CheckItem;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.xmlhandler.XML_MODEL_CONFIG_HANDLER;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class Keypad_Test extends Activity implements View.OnClickListener {

	private OBJ_TEST_INFO mObjTestInfo;
	private String[] mInputToken;
	private Intent mIntent;
	private TextView mTextView;
	/**
	 * Code from the latest onKeyDown; onKeyUp only acts when the released key matches it.
	 */
	private int mPressedKeyCode;
	/**
	 * Cursor over the mKeypadMap values, shared between onCreate and onKeyUp; it sits just past
	 * mKeyItem, so advancing it yields the next key to test.
	 */
	private Iterator<OBJ_KEYPAD_KEY> mItorTKM;

	private boolean mThreadBreakFlag;
	private final int mBtnIDFail_1 = 0x65;
	private static final String LEDTEST_ENTRY_KEY = "LEDTEST_ENTRY_KEY";
	/**
	 * Key currently awaited; it is null before a key is chosen and after the last key passes, and
	 * onKeyUp ignores input while it is null.
	 */
	private OBJ_KEYPAD_KEY mKeyItem;
	private LinkedHashMap<Integer, OBJ_KEYPAD_KEY> mKeypadMap;
	/**
	 * Set by the first doFinishTest call so that later calls, such as the one in onDestroy, do
	 * nothing.
	 */
	private boolean bDoFinishTest = false;
	/**
	 * True when the first input token is NO_LED; the test then passes after the last key without
	 * the LED confirmation screen.
	 */
	private boolean m_bNoLED;

	private Keypad_Test mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			mActivity = this;
			mIntent = mActivity.getIntent();
			// When the shared dataset cannot be initialised, the test fails at once, before any
			// layout is set.
			if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				return;
			}
			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());

			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			getActionBar().hide();
			// The first token is the LED flag, and optional second and third tokens give a single
			// key's label and code; for example NO_LED;Key1;24 tests one key labelled Key1 with
			// code 24 and skips the LED step.
			mInputToken = mObjTestInfo.getInput().split(";");
			if (mInputToken[0].equalsIgnoreCase("NO_LED")) {
				m_bNoLED = true;
			}
			// Paired with the same call with argument 0 in doFinishTest, so the two bracket the
			// test.
			COMMON_FUNC.getSystemOutput("/data/data/Keypad_Test 1");

			// A second token means the input names the key, and a third token must follow; without
			// it the index raises an exception that the catch turns into a fail. The key spans the
			// full display from 0,0 and is enabled.
			if (mInputToken.length > 1) {
				Log.d(getString(R.string.app_name), "mInputToken.length > 1");
				mKeypadMap = new LinkedHashMap<Integer, OBJ_KEYPAD_KEY>();
				OBJ_KEYPAD_KEY mKey = new OBJ_KEYPAD_KEY();
				mKey.addKeyInfoToMap("Label", mInputToken[1]);
				mKey.addKeyInfoToMap("Code", mInputToken[2]);
				mKey.addKeyInfoToMap("KeyWidth", String.valueOf(DATASET_SMMI.getScreen_Display_Width()));
				mKey.addKeyInfoToMap("KeyHeight", String.valueOf(DATASET_SMMI.getScreen_Display_Height()));
				mKey.addKeyInfoToMap("KeyX", "0");
				mKey.addKeyInfoToMap("KeyY", "0");
				mKey.addKeyInfoToMap("Disable", "0");
				mKeypadMap.put(mKey.getCode(), mKey);
			} else {
				// Keypad info is loaded from directory_path followed by [model]-config.xml only
				// when the dataset does not hold it yet; a missing or unparsable file shows an
				// error dialog and returns without reporting a result.
				if (DATASET_SMMI.getKeypadInfo() == null) {
					String path_script = mActivity.getString(R.string.directory_path) + "["
							+ DATASET_SMMI.getModelName() + "]" + "-config.xml";
					File file_script = new File(path_script);

					if (!file_script.exists()) {
						Log.e(mActivity.getString(R.string.app_name), "Cannot find " + path_script);
						DIALOG_HANDLER.ErrorDialog(mActivity, "Error", "Cannot find " + path_script);
						return;
					}

					XML_MODEL_CONFIG_HANDLER tmpXml_MC_Handler = new XML_MODEL_CONFIG_HANDLER();
					if (!tmpXml_MC_Handler.ParseKeypad(file_script)) {
						Log.e(mActivity.getString(R.string.app_name), "Parse " + path_script + " Fail!!");
						DIALOG_HANDLER.ErrorDialog(mActivity, "Error", "Parse " + path_script + " Fail!!");
						return;
					}
				}
				// Read again after parsing, so the parse step has to leave keypad info in the
				// dataset.
				mKeypadMap = DATASET_SMMI.getKeypadInfo().getKeypadMap();
			}

			setContentView(R.layout.keypad);

			// Must follow setContentView, since it looks up views of the keypad layout.
			initKeypadUI();

			Button buttonView = (Button) findViewById(R.id.keypad_fail_btn);
			mTextView = (TextView) findViewById(R.id.keypad_textview);
			buttonView.setOnClickListener(mActivity);

			RelativeLayout r_layout = (RelativeLayout) findViewById(R.id.keypad);
			mItorTKM = mKeypadMap.values().iterator();
			// index counts rows from 1; preId holds the previous row's id so each row can be
			// stacked below it.
			int index = 0, preId = 0;
			while (mItorTKM.hasNext()) {
				++index;
				OBJ_KEYPAD_KEY tmpKCN = mItorTKM.next();
				Log.d(getString(R.string.app_name), "tmpKCN.getLabel() = " + tmpKCN.getLabel());
				CheckItem checkitem = new CheckItem(mActivity, tmpKCN.getCode());
				// Labels are replaced only for the three codes below; other codes keep the text
				// CheckItem gave them.
				switch (tmpKCN.getCode()) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					checkitem.getTextView().setText(getString(R.string.layout_volume_up));
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					checkitem.getTextView().setText(getString(R.string.layout_volume_down));
					break;
				case 29:
					checkitem.getTextView().setText(getString(R.string.layout_power));
					break;
				}
				// Sizes scale with display height against a 640 px baseline: on a 1280 px tall
				// screen the text is 1280*18/640 = 36 px and each vertical margin is 30 px.
				checkitem.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
						(float) DATASET_SMMI.getScreen_Display_Height() * 18 / 640);
				checkitem.getTextView().setTextColor(getResources().getColor(R.color.gray67));
				// Rows start with gray text and a hidden image; onKeyUp later sets white text and
				// a visible image for a passed key.
				checkitem.getImageView().setVisibility(View.INVISIBLE);
				checkitem.getTextView().setPadding(
						Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 10 / 640), 0, 0, 0);
				// Keys with Disable value 1 get no visible row; the walks below skip them too,
				// because they only take keys whose value is 0.
				if(tmpKCN.getDisable().equals("1")){
					checkitem.getRelativeLayout().setVisibility(View.GONE);
				}
				System.out.println("index="+index);
				RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) checkitem
						.getRelativeLayout().getLayoutParams();
				relativeParams.setMargins(0,
						Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 15 / 640), 0,
						Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 15 / 640));
				// The first row sits below vLine and each later row below the row before, giving a
				// vertical list in map order.
				if (index > 1) {
					Log.d(getString(R.string.app_name), "set CBV" + checkitem.getId() + " bellow " + preId);
					relativeParams.addRule(RelativeLayout.BELOW, preId);
				} else if (index == 1) {
					Log.d(getString(R.string.app_name), "set CBV" + checkitem.getId() + " bellow v_line");
					relativeParams.addRule(RelativeLayout.BELOW, R.id.vLine);
				}
				checkitem.getRelativeLayout().setLayoutParams(relativeParams);
				r_layout.addView(checkitem.getCustomRelativelayout());
				preId = checkitem.getId();
				Log.d(getString(R.string.app_name), "preId is " + preId);
			}
			// show the description of the first enabled key
			mItorTKM = mKeypadMap.values().iterator();
			// An empty map returns here with no current key. The loop stops at the first enabled
			// key, shows its prompt and returns; any code other than the three listed shows no
			// prompt. If every key is disabled, the loop ends and the test fails with No Test
			// Key!.
			do {
				if (!mItorTKM.hasNext()) {
					return;
				}
				mKeyItem = mItorTKM.next();

				if(mKeyItem.getDisable().equals("0")){
				switch (mKeyItem.getCode()) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					mTextView.setText(getString(R.string.Keypad_Test_VolumeUP_Des));
					return;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					mTextView.setText(getString(R.string.Keypad_Test_VolumeDown_Des));
					return;
				case 29:
					mTextView.setText(getString(R.string.Keypad_Test_Power_Des));
					return;
				default:
					return;
				}
					
				}
			} while (mItorTKM.hasNext());
			mObjTestInfo.setDescription("No Test Key!");
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
		catch (Exception e) {
			e.printStackTrace();
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passing 0, 0 removes the transition animation.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		// Reports a fail if the activity is destroyed before a result; after an earlier result,
		// the guard in doFinishTest makes this a no-op.
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The keypad fail button reports which key was being tested, and the label is left out
		// when no key is current. The manual_template buttons exist only after
		// showKeypadLEDTestActivity switches layouts, and they decide the LED step.
		switch (v.getId()) {
		case R.id.keypad_fail_btn:
		case mBtnIDFail_1: {
			mThreadBreakFlag = true;
			String tmpStr = getString(R.string.Keypad_Test_Failbutton_Pressed);
			if (mKeyItem != null)
				tmpStr += mKeyItem.getLabel();
			tmpStr += getString(R.string.Keypad_Test_is_testing);
			mObjTestInfo.setDescription(tmpStr);
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
			break;
		case R.id.manual_template_Button_fail: {
			mObjTestInfo.setDescription("Fail button is pressed when Keypad LED is testing!");
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
			break;
		case R.id.manual_template_Button_pass:
			Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
			doFinishTest(getString(R.string.intent_extra_Pass));
			break;
		default:
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving state while the awaited key is labelled Home counts as that key passing: its row
		// is marked, no key stays current, the LEDTEST_ENTRY_KEY flag goes into the bundle, and
		// the LED confirmation screen opens.
		if (mKeyItem != null && mKeyItem.getLabel().equals("Home")) {
			((TextView) mActivity.findViewById(mKeyItem.getCode() + 1000)).setTextColor(Color.WHITE);
			((ImageView) mActivity.findViewById(mKeyItem.getCode() + 100)).setVisibility(View.VISIBLE);
			mKeyItem = null;
			outState.putBoolean(LEDTEST_ENTRY_KEY, true);
			showKeypadLEDTestActivity();
		}
		super.onSaveInstanceState(outState);
	}

	private void doFinishTest(String result) {
		// Only the first call records a result, broadcasts the test info intent and finishes the
		// activity.
		if (!bDoFinishTest) {
			bDoFinishTest = true;
			mObjTestInfo.setResult(result);
			COMMON_FUNC.getSystemOutput("/data/data/Keypad_Test 0");
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
			mActivity.sendBroadcast(intent);
			mActivity.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key down, so the keys under test do not reach their
		// default handling.
		mPressedKeyCode = event.getKeyCode();
		Log.d(getString(R.string.app_name), "onKeyDown pressed key code is " + mPressedKeyCode);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(getString(R.string.app_name), "onKeyUp released key code is " + keyCode);
		// A key passes only when the released code equals both the code last pressed and the
		// awaited key's code.
		if (mKeyItem != null) {
			if (mPressedKeyCode == event.getKeyCode()) {
				if (mPressedKeyCode == mKeyItem.getCode()) {
					Log.d(getString(R.string.app_name), "mPressedKeyCode == mKeyItem.getCode()");
					// mark the current key as passed, then move on to the next enabled key
					((TextView) mActivity.findViewById(mKeyItem.getCode() + 1000)).setTextColor(Color.WHITE);
					((ImageView) mActivity.findViewById(mKeyItem.getCode() + 100)).setVisibility(View.VISIBLE);
					// Advances the shared iterator to the next enabled key, shows its prompt and
					// waits for it; codes without a prompt leave the previous text showing.
					while (mItorTKM.hasNext()) {
						mKeyItem = mItorTKM.next();
						if(mKeyItem.getDisable().equals("0")){
						switch (mKeyItem.getCode()) {
						case KeyEvent.KEYCODE_VOLUME_UP:
							mTextView.setText(getString(R.string.Keypad_Test_VolumeUP_Des));
							return true;
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							mTextView.setText(getString(R.string.Keypad_Test_VolumeDown_Des));
							return true;
						case 29:
							mTextView.setText(getString(R.string.Keypad_Test_Power_Des));
							return true;
						default:
							return true;
						}
						}
					}
					// The last enabled key is done, so the test moves to the LED confirmation or
					// passes directly. No key is current any more, so later key presses are ignored.
					mKeyItem = null;
					if (!m_bNoLED)
						showKeypadLEDTestActivity();
					else {
						Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
						doFinishTest(getString(R.string.intent_extra_Pass));
					}

				} else
					mPressedKeyCode = event.getKeyCode();
			}
		}
		return true;
	}

	/**
	 * Swaps the content view to the manual template inside this activity, so the keypad rows are
	 * no longer shown; the Start button is hidden and Pass and Fail are routed to onClick.
	 */
	public void showKeypadLEDTestActivity() {
		setContentView(R.layout.manual_template);
		initUI();
		mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.INVISIBLE);
		mActivity.findViewById(R.id.manual_template_Button_pass).setOnClickListener(mActivity);
		mActivity.findViewById(R.id.manual_template_Button_fail).setOnClickListener(mActivity);
		TextView tmpTextView = (TextView) mActivity.findViewById(R.id.manual_template_TextView01);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText(getString(R.string.Keypad_Test_Confirm_KeypadLED));
	}

	/**
	 * Sizes the manual template against a 360 x 640 baseline: on a 720 x 1280 screen the side
	 * padding is 720*24/360 = 48 px, and each button is 284 px wide and 80 px tall.
	 */
	private void initUI() {
		Button btnFail = (Button) (mActivity.findViewById(R.id.manual_template_Button_fail));
		Button btnPass = (Button) (mActivity.findViewById(R.id.manual_template_Button_pass));
		TextView tvDes = (TextView) mActivity.findViewById(R.id.manual_template_TextView01);
		RelativeLayout rlManual = (RelativeLayout) mActivity.findViewById(R.id.manual_template_RelativeLayout01);
		rlManual.setPadding(Math.round((float) DATASET_SMMI.getScreen_Display_Width() * 24 / 360), 0,
				Math.round((float) DATASET_SMMI.getScreen_Display_Width() * 24 / 360),
				Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 20 / 640));
		tvDes.setPadding(0, Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 80 / 640), 0, 0);
		btnFail.setHeight(Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 40 / 640));
		btnPass.setHeight(Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 40 / 640));
		btnFail.setWidth(Math.round((float) DATASET_SMMI.getScreen_Display_Width() * 142 / 360));
		btnPass.setWidth(Math.round((float) DATASET_SMMI.getScreen_Display_Width() * 142 / 360));
		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(float) DATASET_SMMI.getScreen_Display_Height() * 18 / 640);
	}

	/**
	 * Sizes the keypad screen against the same baseline and pins the fail button to the bottom. It
	 * runs before rows are added, so vLine already sits below the prompt when the first row is
	 * placed below it.
	 */
	private void initKeypadUI() {
		Button btnFail = (Button) (mActivity.findViewById(R.id.keypad_fail_btn));
		TextView tvDes = (TextView) mActivity.findViewById(R.id.keypad_textview);
		View vLine = mActivity.findViewById(R.id.vLine);
		RelativeLayout rlKeypad = (RelativeLayout) mActivity.findViewById(R.id.keypad);
		rlKeypad.setPadding(Math.round((float) DATASET_SMMI.getScreen_Display_Width() * 24 / 360),
				Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 80 / 640),
				Math.round((float) DATASET_SMMI.getScreen_Display_Width() * 24 / 360),
				Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 20 / 640));

		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(float) DATASET_SMMI.getScreen_Display_Height() * 18 / 640);
		// The line height is fixed at 3 px and does not scale.
		RelativeLayout.LayoutParams vLineParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		vLineParams.height = 3;
		vLineParams.setMargins(0, Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 16 / 640), 0,
				Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 20 / 640));
		vLineParams.addRule(RelativeLayout.BELOW, R.id.keypad_textview);
		vLine.setLayoutParams(vLineParams);
		// The fail button spans the full width along the bottom.
		RelativeLayout.LayoutParams btnFailParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		btnFailParams.height = Math.round((float) DATASET_SMMI.getScreen_Display_Height() * 40 / 640);
		btnFailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnFail.setLayoutParams(btnFailParams);
		btnFail.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(float) DATASET_SMMI.getScreen_Display_Height() * 16 / 640);
	}
}
