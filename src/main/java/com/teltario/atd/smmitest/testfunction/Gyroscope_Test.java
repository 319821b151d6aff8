/*
 * Runs an automatic gyroscope check inside an Activity and reports the outcome as a broadcast.
 * onCreate validates the shared SMMI dataset, parses the launching Intent into mObjTestInfo, lays
 * out the auto template and starts a doTestByAPI thread. That thread registers a listener on the
 * first gyroscope sensor and arms a 6-second timer. Whichever comes first, a gyroscope reading
 * (Pass) or the timer (Fail), calls doFinishTest. doFinishTest is guarded by bDoFinishTest and
 * posts the result broadcast and finish() to the main looper after 2 seconds, so only the first
 * call schedules a result.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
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
import java.util.Timer;
import java.util.TimerTask;

public class Gyroscope_Test extends Activity {

	/**
	 * Reference to this Activity that the worker thread, the timer task and the posted Runnable
	 * use to reach it.
	 */
	private Gyroscope_Test mActivity;
	
	private Intent mIntent;
	/**
	 * Carries the test item and description from the launching Intent back out in the result
	 * broadcast; the posted Runnable in doFinishTest writes the result into it.
	 */
	private OBJ_TEST_INFO mObjTestInfo;
	private Thread mThread;
	
	/**
	 * Set by the first doFinishTest call; later calls from the timer, the sensor callback or
	 * onDestroy see true and do nothing, so one result is scheduled.
	 */
	private boolean bDoFinishTest = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			
			mActivity = this;
			
			mIntent = mActivity.getIntent();
			
			// A failed dataset check reports Fail and returns before any layout, UI sizing or
			// sensor work.
			if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				return;
			}
			
			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
			
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			
			setContentView(R.layout.auto_template);//set layout
			
			initAutoUI();//set size,margin depend on different resolution device screen
			
			// The footer with page numbers and the window title appear only when the item is
			// marked auto ("1") and the launch extras set isTestAll; otherwise the action bar is
			// hidden.
			if(DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem()).getAutoTest().equals("1") && mIntent.getExtras().getBoolean("isTestAll")){
					setFooterInfo(mObjTestInfo);
					// The title string is looked up by resource name "TestItem_" followed by the
					// test item id.
					mActivity.setTitle(getString(getResources().getIdentifier("TestItem_"+mObjTestInfo.getTestItem(), "string", getPackageName())));
			}else{
				getActionBar().hide();
			}
			
			mThread = new doTestByAPI();
			mThread.start();
			
		}catch(Exception e){
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}
	
	/**
	 * Worker thread that is also the sensor listener: run only sets up the timer and the
	 * registration and then returns, after which readings arrive through onSensorChanged.
	 */
	public class doTestByAPI extends Thread implements SensorEventListener{
		
		private SensorManager mmSensorManager;
		/**
		 * True while this listener is registered; the timeout and the first reading both check and
		 * clear it, so unregisterListener runs once from whichever path gets there first.
		 */
		private boolean mmRegisteredSensor = false;
		private Timer mmTimer = null;
		private doTestByAPI mmdoTestByAPI;
		
		@Override
		public void run() {
			try{
				mmRegisteredSensor = false;
				mmdoTestByAPI = this;
				mmSensorManager = (SensorManager)mActivity.getSystemService(SENSOR_SERVICE);
				// Only the first sensor in the gyroscope list is used; an empty list fails at once
				// without arming the timer.
				List<Sensor> sensors = mmSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
				if(sensors.size() > 0){
					Sensor sensor = sensors.get(0);
					
					// Daemon timer (true) so its thread does not keep the process alive. It is
					// scheduled before registration, so the 6000 ms timeout also covers the wait
					// for the first event.
					mmTimer = new Timer(true);
					mmTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							if(mmRegisteredSensor){
								mmSensorManager.unregisterListener(mmdoTestByAPI);
								mmRegisteredSensor = false;
							}
							mObjTestInfo.setDescription("Test Timeout!!");
							Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
							doFinishTest(getString(R.string.intent_extra_Fail));
						}
					}, 6000);
					
					// If registerListener returns false the flag stays false, no readings arrive,
					// and only the timeout can end the test.
					mmRegisteredSensor = mmSensorManager.registerListener(mmdoTestByAPI, sensor, SensorManager.SENSOR_DELAY_NORMAL);
				}else{
					mObjTestInfo.setDescription("sensors.size() <= 0");
					Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
					doFinishTest(getString(R.string.intent_extra_Fail));
				}
			}catch(Exception e){
				mObjTestInfo.setDescription(e.toString());
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}
		
		/**
		 * Accuracy changes have no effect on the result.
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Any single gyroscope event passes; the three axis values are only logged and not
			// compared to a range.
			if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
				Log.d(getString(R.string.app_name), "GYROSCOPE sensor: " + event.values[0] + ", " +  event.values[1] + ", " +  event.values[2]);
				// Cancelling the timer first keeps the timeout task from reporting Fail after a
				// pass.
				if(mmTimer != null){
					mmTimer.cancel();
				}
				// The flag check stops events that were already queued before unregistration from
				// reporting a second time.
				if(mmRegisteredSensor){
					mmSensorManager.unregisterListener(mmdoTestByAPI);
					mmRegisteredSensor = false;
					Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
					doFinishTest(getString(R.string.intent_extra_Pass));
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Zero resources turn off the transition animation when the Activity is paused.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onDestroy() {
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		// If no result was scheduled yet, destruction counts as Fail; otherwise the guard ignores
		// this call.
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}
	
	private void doFinishTest(final String result){
		if(!bDoFinishTest){
			bDoFinishTest = true;
			// may be called from worker/timer threads, so post to the main looper
			Handler handler = new Handler(Looper.getMainLooper());
			// The 2000 ms delay leaves the template on screen for two seconds before the broadcast
			// is sent and the Activity finishes.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mObjTestInfo.setResult(result);
					Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
					mActivity.sendBroadcast(intent);
					mActivity.finish();
				}
			}, 2000);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key, Back included, so keys cannot leave the test.
		return true;
	}
	
	private void initAutoUI(){
		TextView tvDes = (TextView)mActivity.findViewById(R.id.textView);
		ProgressBar progressBar = (ProgressBar)mActivity.findViewById(R.id.progressBar);
		
		RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A 20 px bottom margin designed for a 640 px tall screen is scaled to the display: on a
		// 1280 px display, 20*1280/640 = 40 px.
		pbParams.setMargins(0, 0, 0, Math.round(((float)20*(float)DATASET_SMMI.getScreen_Display_Height()/(float)640)));
		pbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		progressBar.setLayoutParams(pbParams);
		
		// An 18 px text size at 640 px height gives 36 px at 1280; unlike the footer sizes, it is
		// not rounded here.
		tvDes.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float)18*(float)DATASET_SMMI.getScreen_Display_Height()/(float)640);
	}
	
	/**
	 * Fills the footer with the "n/total" page counter and the names of the neighbouring test
	 * items.
	 */
	private void setFooterInfo(OBJ_TEST_INFO mObjTestInfo){
		RelativeLayout rlFooter = (RelativeLayout)findViewById(R.id.footer);
		TextView txtPage = (TextView)findViewById(R.id.txtPage);
		Button btnPrevious = (Button)findViewById(R.id.btnPrevious);
		Button btnNext = (Button)findViewById(R.id.btnNext);
		ImageView imgPrevious = (ImageView)findViewById(R.id.previous);
		ImageView imgNext = (ImageView)findViewById(R.id.next);
		
		rlFooter.setVisibility(View.VISIBLE);

		// The 48 px height and 8 px padding base values become 96 px and 16 px on a 1280 px tall
		// display.
		rlFooter.getLayoutParams().height = Math.round(((float)48*(float)DATASET_SMMI.getScreen_Display_Height()/(float)640));
		rlFooter.setPadding(0, 0, 0, Math.round(((float)8*(float)DATASET_SMMI.getScreen_Display_Height()/(float)640)));
		txtPage.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, Math.round((float)18*(float)DATASET_SMMI.getScreen_Display_Height()/(float)640));
		btnPrevious.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, Math.round((float)18*(float)DATASET_SMMI.getScreen_Display_Height()/(float)640));
		btnNext.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, Math.round((float)18*(float)DATASET_SMMI.getScreen_Display_Height()/(float)640));
		
		// The previous and next buttons only show labels on this screen and cannot be clicked.
		btnPrevious.setClickable(false);
		btnNext.setClickable(false);
		
		List<String> tmpTestItemList = DATASET_SMMI.getTestItemList();
		OBJ_TEST_ITEM tmpObjTestItem = DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem());
		if(tmpObjTestItem != null){
			// ButtonID is the item's 1-based position in the list: ButtonID 3 with 10 items gives
			// index 2 and "3/10". The middle branch then labels Previous from list[1] and Next
			// from list[3].
			int indexOfTestItem = tmpObjTestItem.getButtonID() - 1;
			txtPage.setText((indexOfTestItem + 1) + "/" + tmpTestItemList.size());
	
			if((indexOfTestItem > 0) && (indexOfTestItem < (tmpTestItemList.size() - 1))){//any test item except first/last one
				btnPrevious.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
				imgPrevious.setVisibility(View.VISIBLE);
				imgNext.setVisibility(View.VISIBLE);
				
				btnPrevious.setText(getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem-1), "string", getPackageName()));
				btnNext.setText(getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem+1), "string", getPackageName()));
			}else if(indexOfTestItem == 0){//first test item
				btnPrevious.setVisibility(View.INVISIBLE);
				btnNext.setVisibility(View.VISIBLE);
				imgPrevious.setVisibility(View.INVISIBLE);
				imgNext.setVisibility(View.VISIBLE);
				
				btnNext.setText(getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem+1), "string", getPackageName()));
			}else if(indexOfTestItem == (tmpTestItemList.size() - 1)){//last test item
				btnPrevious.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.VISIBLE);
				imgPrevious.setVisibility(View.VISIBLE);
				imgNext.setVisibility(View.VISIBLE);
				
				btnPrevious.setText(getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem-1), "string", getPackageName()));
				btnNext.setText(getString(R.string.TestAll_DONE));
			}	
		}
	}

}
