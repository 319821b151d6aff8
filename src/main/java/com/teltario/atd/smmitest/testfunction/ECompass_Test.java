/*
 * Runs an automatic magnetic-field sensor check as an activity and reports pass or fail by
 * broadcast. onCreate validates the shared SMMI dataset, sizes the layout from the screen height,
 * and may fill in the test-all footer. It then starts a doTestByAPI worker that registers for the
 * first magnetic-field sensor. The first reading passes the test, while a six-second timer, a
 * missing sensor or an exception fails it. Each outcome goes through doFinishTest, whose one-shot
 * flag lets only the first result through, including the Fail that onDestroy always submits.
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
import android.util.TypedValue;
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

public class ECompass_Test extends Activity
{
	private ECompass_Test mActivity;
	private Intent mIntent;
	private OBJ_TEST_INFO mObjTestInfo;
	private Thread mThread;
	/**
	 * Set by the first doFinishTest call, so later calls are ignored, such as the Fail sent from
	 * onDestroy after a pass.
	 */
	private boolean bDoFinishTest = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	try
    	{
    		super.onCreate(savedInstanceState);
        	mActivity = this;
            mIntent = mActivity.getIntent();
            
            // When the dataset check fails, the test is failed at once and the return stops
            // onCreate before any layout or sensor work starts.
            if(!DATASET_SMMI.checkDATASET_SMMI(mActivity))
            {
            	mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
            	mObjTestInfo.setDescription("init SMMI fail!");
	    		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
	    		doFinishTest(getString(R.string.intent_extra_Fail));
	    		return;
            }
            
            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
    		
    		mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
    		setContentView(R.layout.auto_template);
    		initAutoUI();
    		// The footer and title appear only when the item's auto-test flag is "1" and the
    		// intent carries isTestAll=true; otherwise the action bar is hidden. A test item
    		// missing from the map or missing extras throws here, and the catch below turns that
    		// into a Fail.
    		if(DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem()).getAutoTest().equals("1") &&
    		   mIntent.getExtras().getBoolean("isTestAll"))
    		{
    			// set footer
    			setFooterInfo(mObjTestInfo);
    			mActivity.setTitle(getString(getResources().getIdentifier("TestItem_"+mObjTestInfo.getTestItem(), "string", getPackageName())));
    		}
    		else
    			getActionBar().hide();
    		
    		// Sensor lookup and registration run on a worker thread; the result arrives later
    		// through the listener or the timer.
    		mThread = new doTestByAPI();
    		mThread.start();
    	}catch(Exception e) {
    		// Any exception during setup becomes a Fail, with the exception text as the
    		// description.
    		mObjTestInfo.setDescription(e.toString());
    		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
    		doFinishTest(getString(R.string.intent_extra_Fail));
    	}
    }
	
	@Override
	 public void onPause() {
	        super.onPause();
	        overridePendingTransition(0, 0);
	  }
	 
	@Override
	protected void onDestroy()
	{
		// Always submits Fail; if a result was already reported, the one-shot flag makes this call
		// do nothing.
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}
	
	/**
	 * Keeps only the first result and delivers it two seconds later on the main looper. There it
	 * sets the result on the test info, broadcasts the intent built from it, and finishes the
	 * activity, so callers on the worker, timer and sensor threads can all use it.
	 */
	private void doFinishTest(String result)
	{
		if(!bDoFinishTest)
		{
			final String test_result = result;
			bDoFinishTest = true;
	    	// may be called from worker/timer threads, so post to the main looper
	    	Handler handler = new Handler(Looper.getMainLooper());
	        handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mObjTestInfo.setResult(test_result);
		    		Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
		    		mActivity.sendBroadcast(intent);
					mActivity.finish();
				}
			}, 2000);
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // all keys are swallowed while the test runs
        return true;
    }
	
	private void initAutoUI()
    {
    	TextView tvDes = (TextView) mActivity.findViewById(R.id.textView);
    	ProgressBar progressBar = (ProgressBar) mActivity.findViewById(R.id.progressBar);
    	
    	RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Sizes scale against a 640-pixel reference height: on a 1280-pixel-high screen the bottom
        // margin is 1280*20/640 = 40 px and the text size 36 px.
        pbParams.setMargins(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height()*20/640f));
        pbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressBar.setLayoutParams(pbParams);
     	
     	tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height()*18/640f);
    }
	
	private void setFooterInfo(OBJ_TEST_INFO mObjTestInfo)
    {
    	RelativeLayout rlFooter = (RelativeLayout) findViewById(R.id.footer);
    	TextView txtPage = (TextView) findViewById(R.id.txtPage);
    	Button btnPrevious = (Button) findViewById(R.id.btnPrevious);
    	Button btnNext = (Button) findViewById(R.id.btnNext);
    	ImageView imgPrevious = (ImageView) findViewById(R.id.previous);
    	ImageView imgNext = (ImageView) findViewById(R.id.next);
    	
    	rlFooter.setVisibility(View.VISIBLE);
    	rlFooter.getLayoutParams().height = Math.round(DATASET_SMMI.getScreen_Display_Height()*48/640f);
    	rlFooter.setPadding(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height()*8/640f));
    	txtPage.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height()*18/640f));
    	btnPrevious.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height()*18/640f));
    	btnNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI.getScreen_Display_Height()*18/640f));
    	btnPrevious.setClickable(false);
    	btnNext.setClickable(false);
    	
    	List<String> tmpTestItemList = DATASET_SMMI.getTestItemList();
    	OBJ_TEST_ITEM tmpObjTestItem = DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem());
    	
    	if(tmpObjTestItem != null)
    	{
    		// Button IDs are one-based, so ID 1 maps to list index 0; the page text shows the
    		// one-based position, e.g. "3/10".
    		int indexOfTestItem = tmpObjTestItem.getButtonID()-1;
    		
    		txtPage.setText((indexOfTestItem+1) + "/" + tmpTestItemList.size());
    		
    		// A middle item labels both neighbours. For a 5-item list, index 2 labels Previous
    		// with item 1 and Next with item 3. Index 0 hides Previous, and index 4 labels Next
    		// with the done string.
    		if(indexOfTestItem > 0 && indexOfTestItem < tmpTestItemList.size()-1)
    		{
	    		btnPrevious.setVisibility(View.VISIBLE);
	    		btnNext.setVisibility(View.VISIBLE);
	    		imgPrevious.setVisibility(View.VISIBLE);
	    		imgNext.setVisibility(View.VISIBLE);
	    		btnPrevious.setText(getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem-1), "string", getPackageName()));
		    	btnNext.setText(getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem+1), "string", getPackageName()));
    		}
    		else if (indexOfTestItem == 0)
    		{
    			btnPrevious.setVisibility(Button.INVISIBLE);
        		btnNext.setVisibility(View.VISIBLE);
        		imgPrevious.setVisibility(View.INVISIBLE);
        		imgNext.setVisibility(View.VISIBLE);
        		btnNext.setText(getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem+1), "string", getPackageName()));
    		}
    		else if (indexOfTestItem == tmpTestItemList.size()-1)
    		{
    			btnPrevious.setVisibility(View.VISIBLE);
        		btnNext.setVisibility(View.VISIBLE);
        		imgPrevious.setVisibility(View.VISIBLE);
        		imgNext.setVisibility(View.VISIBLE);
	    		btnPrevious.setText(getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem-1), "string", getPackageName()));
		    	btnNext.setText(getString(R.string.TestAll_DONE));
    		}
    	}
    }
	
	/**
	 * Worker thread that is also the sensor listener, so the same object is registered,
	 * unregistered and referenced from the timer task.
	 */
	class doTestByAPI extends Thread implements SensorEventListener
	{
		private SensorManager mmSensorManager;
		private doTestByAPI mmdoTestByAPI;
		/**
		 * True only while the listener is registered; both the timer and the first reading check
		 * and clear it, so unregistration happens once.
		 */
		private boolean mmRegisteredSensor = false;
		private Timer mmTimer=null;
		
		@Override
		public void run()
	    {
			try
			{
				mmRegisteredSensor = false;
				mmdoTestByAPI = this;
				mmSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				final List<Sensor> sensors = mmSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
				
			    if (sensors.size() > 0) 
			    {
			    	// Only the first magnetic-field sensor in the list is used.
			    	final Sensor sensor = sensors.get(0);
			    	mmRegisteredSensor = mmSensorManager.registerListener(mmdoTestByAPI, sensor, SensorManager.SENSOR_DELAY_NORMAL);  
			    	
			    	// A daemon timer fails the test six seconds after registration unless a
			    	// reading cancels it first. The timer is armed even when registerListener
			    	// returns false, so an unregistered sensor still ends in Fail after the
			    	// timeout.
			    	mmTimer = new Timer(true);
			    	mmTimer.schedule(
					    new TimerTask(){
					        @Override
					        public void run() {
					        	if(mmRegisteredSensor)
					        	{
						        	mmSensorManager.unregisterListener(mmdoTestByAPI);
						        	mmRegisteredSensor = false;
					        	} 
					        	mObjTestInfo.setDescription("Test Timeout!!");
					    		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
					    		doFinishTest(getString(R.string.intent_extra_Fail));
					        }
					    },
					    6 * 1000
				    );
			    }
			    else
			    {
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
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) 
		{	
			// Any magnetic-field reading counts as a pass whatever its values; the values are only
			// logged.
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				Log.v(getString(R.string.app_name), "MAGNETIC_FIELD: " + 
				String.valueOf(event.values[0]) + ", " +
				String.valueOf(event.values[1]) + ", " +
				String.valueOf(event.values[2]));
				
				// Cancelling the timer first stops the timeout from also firing after the pass. If
				// the timeout already ran, mmRegisteredSensor is false and no pass is sent.
				if (mmTimer!=null)
				{
					mmTimer.cancel();
				}
				if(mmRegisteredSensor)
				{
		        	mmSensorManager.unregisterListener(mmdoTestByAPI);
		        	mmRegisteredSensor = false;
		        	Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
		        	doFinishTest(getString(R.string.intent_extra_Pass));
		        	
				}
			}
		}
	}
}
