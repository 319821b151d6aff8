/*
 * Runs a Wi-Fi on/off test screen. onCreate records whether Wi-Fi was on, lays out the template
 * screen and starts a worker thread. The worker turns Wi-Fi off if it is on, enabling or in an
 * unknown state, then turns it on and off again, checking each change every 500 ms. A timeout or
 * exception reports Fail, and finishing every step reports Pass. All outcomes go through
 * doFinishTest, which is shared by the worker, onCreate and onDestroy: it restores the recorded
 * Wi-Fi state, broadcasts the result once and closes the activity.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.OBJ_TEST_ITEM;

import java.util.List;

public class WiFiBus_Test extends Activity {
	private WiFiBus_Test mActivity;
	private Intent mIntent;
	private OBJ_TEST_INFO mObjTestInfo;

	private WiFiBus_TestThread mActivityThread;
	private WifiManager mWiFiManager;

	private boolean bDoFinishTest = false;

	/**
	 * Holds -1 until onCreate reads the Wi-Fi state, then 1 for on or 0 for off. doFinishTest
	 * restores Wi-Fi only for 1 or 0, so a test that ends before the read leaves Wi-Fi untouched.
	 */
	private int wifiStatus = -1;

	/**
	 * RETRY_COUNT polls at RETRY_INTERVAL ms give each Wi-Fi change at most 30 × 500 ms = 15 s to
	 * take effect.
	 */
	private static final int RETRY_COUNT = 30;
	private static final int RETRY_INTERVAL = 500;
	/**
	 * Number of times the enable or disable request is sent per phase; with 1, each request is
	 * sent once and then only polled.
	 */
	private static final int RETRY_SETWIFI = 1;

	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			mActivity = this;

			mIntent = this.getIntent();
			if(!DATASET_SMMI.checkDATASET_SMMI(mActivity))
			{
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
			// Screen orientation comes from the shared SMMI data set rather than the manifest.
			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
			
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent); 		

			setContentView(R.layout.auto_template);				
			initAutoUI();
			// The footer and the item title appear only when this item's auto-test flag is "1" and
			// the caller's isTestAll extra is true; otherwise the action bar is hidden.
			if( DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem()).getAutoTest().equals("1") && mIntent.getExtras().getBoolean("isTestAll") ){
				setFooterInfo(mObjTestInfo);
				mActivity.setTitle(getString(getResources().getIdentifier("TestItem_" + mObjTestInfo.getTestItem(), "string", getPackageName())));
			}
			else{
				getActionBar().hide();
			}
			
			// When the service is missing the test fails at once; otherwise the current state is
			// saved so doFinishTest can put it back after the worker toggles it.
			mWiFiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			if (mWiFiManager == null) {
				mObjTestInfo.setDescription("Out of memory (mWiFiManager)");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
			else {
				if (mWiFiManager.isWifiEnabled()) {
					wifiStatus = 1; //wifi is on
				}
				else {
					wifiStatus = 0; //wifi is off
				}

				mActivityThread = new WiFiBus_TestThread();
				if (mActivityThread == null) {
					mObjTestInfo.setDescription("Out of memory (mActivityThread)");
					Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
					doFinishTest(getString(R.string.intent_extra_Fail));
				}
				else {
					mActivityThread.start();
				}
			}
		} 
		catch (Exception e) {
			// Any exception while setting up the screen reports Fail through the same single-shot
			// path as the worker.
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	/**
	 * Passing 0, 0 to overridePendingTransition turns off the transition animation when the screen
	 * is left.
	 */
	public void onPause() {
		super.onPause();  // Always call the superclass method first
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem()+" onDestroy");
		// Reports Fail if the activity goes away before the worker finishes; once a result has
		// been sent this call does nothing. The worker is stopped so it toggles Wi-Fi no more.
		doFinishTest(getString(R.string.intent_extra_Fail));
		if (mActivityThread != null) {
			mActivityThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every menu item is consumed with no action.
		item.getItemId();
		return true;
	}

	/**
	 * Runs on the UI thread and on the worker thread; the flag lets only the first caller restore
	 * Wi-Fi, set the result, broadcast it and finish.
	 */
	private void doFinishTest(String result) {
		// Prevent doFinishTest() from being called twice
		if (!bDoFinishTest) {
			bDoFinishTest = true;

			// Recover the original state of Wi-Fi
			if (wifiStatus == 1) {
				mWiFiManager.setWifiEnabled(true);
			}
			else if (wifiStatus == 0) {
				mWiFiManager.setWifiEnabled(false);
			}

			// The result is written into the shared test info before it is turned into the
			// broadcast intent, so the receiver sees it with any description set earlier.
			mObjTestInfo.setResult(result);
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
			mActivity.sendBroadcast(intent);
			mActivity.finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    	
        // Back is consumed so the user cannot leave mid-test; other keys get the default handling.
        switch(keycode) {
            case KeyEvent.KEYCODE_BACK: {
                return true;
        }
	}
	return super.onKeyDown(keycode, e); 	

	}

	/**
	 * Sizes scale with screen height against a 640 px reference; at a height of 1280 the progress
	 * bar gets a 40 px bottom margin and the text is 36 px.
	 */
	private void initAutoUI() {
		TextView tvDes = (TextView) mActivity.findViewById(R.id.textView);		
		ProgressBar progressBar = (ProgressBar) mActivity.findViewById(R.id.progressBar);
		RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pbParams.setMargins(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F));
		pbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBar.setLayoutParams(pbParams);
		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, (DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F));
	}
	
	/**
	 * Shows the test-all footer with the item's page position and the names of its neighbours in
	 * the item list; the buttons are shown but not clickable.
	 */
	private void setFooterInfo(OBJ_TEST_INFO mObjTestInfo){
		RelativeLayout rlFooter = (RelativeLayout) findViewById(R.id.footer);
		TextView txtPage = (TextView) findViewById(R.id.txtPage);
		Button btnPrevious = (Button) findViewById(R.id.btnPrevious);
		Button btnNext = (Button) findViewById(R.id.btnNext);
		ImageView imgPrevious = (ImageView) findViewById(R.id.previous);
		ImageView imgNext = (ImageView) findViewById(R.id.next);
		
		rlFooter.setVisibility(View.VISIBLE);
		rlFooter.getLayoutParams().height = Math.round(DATASET_SMMI.getScreen_Display_Height() * 48 / 640.0F);
		rlFooter.setPadding(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 8 / 640.0F));
		txtPage.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F));
		btnPrevious.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F));
		btnNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F));
		
		btnPrevious.setClickable(false);
		btnNext.setClickable(false);

		List<String> tmpTestItemList = DATASET_SMMI.getTestItemList();
		OBJ_TEST_ITEM tmpObjTestItem = DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem());
		if(tmpObjTestItem != null){
			// ButtonID is 1-based, so an item with ButtonID 3 in a list of 5 gets index 2 and the
			// page text "3/5".
			int indexOfTestItem = tmpObjTestItem.getButtonID() - 1;	
			txtPage.setText((indexOfTestItem + 1) + "/" + tmpTestItemList.size());
			// Items in the middle show both neighbours. The first item hides Previous. The last
			// item labels Next with the done text instead of a next item.
			if(indexOfTestItem > 0 && indexOfTestItem < tmpTestItemList.size() - 1){
				btnPrevious.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
				imgPrevious.setVisibility(View.VISIBLE);
				imgNext.setVisibility(View.VISIBLE);
				btnPrevious.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem-1), "string", getPackageName()));
				btnNext.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem+1), "string", getPackageName()));
			}
			else if(indexOfTestItem == 0){
				btnPrevious.setVisibility(View.INVISIBLE);
				btnNext.setVisibility(View.VISIBLE);
				imgPrevious.setVisibility(View.INVISIBLE);
				imgNext.setVisibility(View.VISIBLE);
				btnNext.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem+1), "string", getPackageName()));			
			}
			else if (indexOfTestItem == tmpTestItemList.size()-1){
				btnPrevious.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
				imgPrevious.setVisibility(View.VISIBLE);
				imgNext.setVisibility(View.VISIBLE);
				btnPrevious.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem-1), "string", getPackageName()));
				btnNext.setText(getString(R.string.TestAll_DONE));
			}

		}
	}
	
	/**
	 * Each phase sets mmTimeOut, sends one enable or disable request and polls isWifiEnabled; the
	 * flag is cleared only when the polled state matches the request.
	 */
	private class WiFiBus_TestThread extends Thread {
		private boolean mmTimeOut;
		private int mmRetryCounter;

		@Override
		public void run() {
			try {
				// Disable Wi-Fi first
				if ( mWiFiManager.isWifiEnabled() || 
					(mWiFiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) ||
					(mWiFiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN) ) {
					mmTimeOut = true;
					for (int i = 0; (i < RETRY_SETWIFI) && mmTimeOut; i++) {
						Log.d(getString(R.string.app_name), "Indicate Wi-Fi Manager to disable Wi-Fi before test\n");
						mWiFiManager.setWifiEnabled(false);
						// Wait for Wi-Fi Manager to disable Wi-Fi
						mmRetryCounter = 0;
						while (mmRetryCounter < RETRY_COUNT) {
							Thread.sleep(RETRY_INTERVAL);
							if (!mWiFiManager.isWifiEnabled()) {
								mmTimeOut = false;
								break;
							}
							++mmRetryCounter;
						}
					}

					// If Wi-Fi was still on after 15 s, the test fails and stops here without
					// trying to enable it.
					if (mmTimeOut) {
						mObjTestInfo.setDescription("Time-out to disable Wi-Fi (Initialize)");
						Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
						doFinishTest(getString(R.string.intent_extra_Fail));
						return;
					}
				}

				// Sleep 1 second
				Thread.sleep(1000);

				// Enable Wi-Fi
				mmTimeOut = true;
				// After the one-second pause, the first real check: Wi-Fi must report enabled
				// within 15 s.
				for (int i = 0; (i < RETRY_SETWIFI) && mmTimeOut; i++) {
					Log.d(getString(R.string.app_name), "Indicate Wi-Fi Manager to enable Wi-Fi\n");
					mWiFiManager.setWifiEnabled(true);
					// Wait for Wi-Fi Manager to enable Wi-Fi
					mmRetryCounter = 0;
					while (mmRetryCounter < RETRY_COUNT) {
						Thread.sleep(RETRY_INTERVAL);
						if (mWiFiManager.isWifiEnabled()) {
							mmTimeOut = false;
							break;
						}
						++mmRetryCounter;
					}
				}

				// Only if enabling succeeded does the final disable run; Pass needs all required
				// phases to finish within their time limits.
				if (mmTimeOut) {
					mObjTestInfo.setDescription("Time-out to enable Wi-Fi (Initialize)");
					Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
					doFinishTest(getString(R.string.intent_extra_Fail));
				}
				else {
					// Disable Wi-Fi
					mmTimeOut = true;
					for (int i = 0; (i < RETRY_SETWIFI) && mmTimeOut; i++) {
						Log.d(getString(R.string.app_name), "Indicate Wi-Fi Manager to disable Wi-Fi\n");
						mWiFiManager.setWifiEnabled(false);
						// Wait for Wi-Fi Manager to disable Wi-Fi
						mmTimeOut = true;
						mmRetryCounter = 0;
						while (mmRetryCounter < RETRY_COUNT) {
							Thread.sleep(RETRY_INTERVAL);
							if (!mWiFiManager.isWifiEnabled()) {
								mmTimeOut = false;
								break;
							}
							++mmRetryCounter;
						}
					}

					if (mmTimeOut) {
						mObjTestInfo.setDescription("Time-out to disable Wi-Fi (Initialize)");
						Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
						doFinishTest(getString(R.string.intent_extra_Fail));
					}
					else {
						// Pass is reported with Wi-Fi off; doFinishTest then turns it back on if
						// it was on when the test started.
						Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
						doFinishTest(getString(R.string.intent_extra_Pass));
					}
				}
			} 
			catch (Exception e) {
				// Also catches the InterruptedException from onDestroy's interrupt during a sleep.
				// By then onDestroy has already called doFinishTest, so this call sends nothing.
				mObjTestInfo.setDescription(e.toString());
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}
	}
	
}
