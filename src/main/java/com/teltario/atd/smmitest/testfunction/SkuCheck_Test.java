/*
 * Runs an automatic check inside onCreate. The intent input, split on commas, gives a command and
 * an expected string; the command output comes from COMMON_FUNC.getSystemOutput and is compared,
 * and the result is broadcast before the activity finishes. For the MemorySize_Test item, the
 * second and third values are bounds on the MemTotal figure instead. doFinishTest is guarded so
 * the Fail sent from onDestroy cannot follow a result that was already reported.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;

import static com.teltario.atd.smmitest.dataset.DATASET_SMMI.checkDATASET_SMMI;
import static com.teltario.atd.smmitest.dataset.DATASET_SMMI.getScreen_Display_Height;
import static com.teltario.atd.smmitest.dataset.DATASET_SMMI.getScreen_Orientation;

public class SkuCheck_Test extends Activity {
	private SkuCheck_Test mActivity;
	private OBJ_TEST_INFO mObjTestInfo;
	protected Intent mIntent;
	/**
	 * Input tokens: index 0 is the command and index 1 is the pass string; for MemorySize_Test,
	 * indexes 1 and 2 are the lower and upper bounds.
	 */
	String[] mStrParam;
	private boolean bDoFinishTest = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			mActivity = SkuCheck_Test.this;
			mIntent = mActivity.getIntent();

			if (checkDATASET_SMMI(mActivity)) {
				// set screen orientation, and get value of class DATASET_SMMI
				mActivity.setRequestedOrientation(getScreen_Orientation());
			} else {
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}

			// get object from intent
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			// set the title of the Activity
			mActivity.setTitle(mObjTestInfo.getTestItem());
			// set automatic test template
			setContentView(R.layout.auto_template);
			initAutoUI();

			// For example, "cat /proc/meminfo,1000000,2000000" gives three tokens. Input with
			// fewer than two tokens throws at mStrParam[1], which the catch block reports as Fail.
			String[] token = mObjTestInfo.getInput().split(",");
			mStrParam = new String[token.length];
			for (int i = 0; i < token.length; i++) {
				mStrParam[i] = token[i];
			}

			// The check runs synchronously on the UI thread, so the activity finishes before it is
			// ever shown for long.
			boolean bCheckRet = doSKUCheck(mStrParam[0], mStrParam[1]);
			if (bCheckRet) {
				doFinishTest(getString(R.string.intent_extra_Pass));
			}
			else {
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		} catch (Exception e) {
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}
	
	/* Runs cmdString and passes if its output contains passString, ignoring case;
	   MemorySize_Test checks the reported MemTotal against the given bounds instead. */
	private boolean doSKUCheck(String cmdString, String passString) {
		String rtnString;
		boolean bRet;
		rtnString = COMMON_FUNC.getSystemOutput(cmdString);
		Log.d(getString(R.string.app_name), "return String is " + rtnString);

		if (mObjTestInfo.getTestItem().equalsIgnoreCase("MemorySize_Test")) {
			bRet = MemorySize_test(rtnString,Integer.valueOf(mStrParam[1]),Integer.valueOf(mStrParam[2]));
		} else {
			if (rtnString.toLowerCase().contains(passString.toLowerCase())) {
				bRet = true;
			} else
				bRet = false;
		}
		return bRet;
	}

	/**
	 * Reads only the first output line, strips the "MemTotal:" and "kB" labels and parses the
	 * remaining integer. The check passes only when that value lies strictly between the bounds.
	 * For example, "MemTotal: 1873456 kB" with bounds 1000000 and 2000000 passes, while a value
	 * equal to either bound fails.
	 */
	private boolean MemorySize_test(String rtnString, int iLowBound, int iUpBound) {
		String[] tokens = rtnString.split("\n");
		String strMemTotal = tokens[0].replace("MemTotal:", " ").replace("kB", " ").trim();
		int iMemTotal = Integer.valueOf(strMemTotal);

		Log.d(getString(R.string.app_name), "MemTotal=" + iMemTotal + ",LowBound" + iLowBound
				+ ",UpBound" + iUpBound);
		return !((iMemTotal <= iLowBound) || (iMemTotal >= iUpBound));
	}

	/**
	 * Converts the test info with its result into an intent, broadcasts it, then finishes. The
	 * flag is set first, so the onDestroy call that follows finish() does nothing.
	 */
	private void doFinishTest(String result) {
		if (!bDoFinishTest) {
			bDoFinishTest = true;
			mObjTestInfo.setResult(result);

			// report the result by broadcast
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
			mActivity.sendBroadcast(intent);

			mActivity.finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//consume every key, BACK included
		return true;
	}

	/**
	 * Sizes are relative to a 640-pixel reference height. For example, a display 1280 pixels high
	 * gives a 40 px bottom margin under the progress bar and 36 px description text.
	 */
	private void initAutoUI() {
		TextView tvDes = (TextView) mActivity.findViewById(R.id.textView);
		ProgressBar progressBar = (ProgressBar) mActivity.findViewById(R.id.progressBar);

		LayoutParams pbParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		pbParams.setMargins(0, 0, 0,
				Math.round(getScreen_Display_Height() * 20 / 640f));
		pbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBar.setLayoutParams(pbParams);
		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getScreen_Display_Height() * 18 / 640f);
	}
}
