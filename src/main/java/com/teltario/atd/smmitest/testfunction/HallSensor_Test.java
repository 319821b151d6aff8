/*
 * Runs a hall sensor check as an activity that passes once the sensor reads "0" and then "1", in
 * that order. onCreate builds a four-row checklist and picks the status command and row labels
 * from the test input. It then starts a background thread that posts a message every 500 ms. The
 * handler runs the command on the UI thread and advances mTestStep when the first character of the
 * output matches the expected value for the current step, and a broadcast receiver can advance the
 * same counter. Every exit goes through doFinishTest, which broadcasts the result once, stops the
 * poll loop and finishes the activity.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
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
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.util.LinkedList;

public class HallSensor_Test extends Activity implements View.OnClickListener {
	
	private OBJ_TEST_INFO mObjTestInfo;
	private HallSensor_Test mActivity;
	private Intent mIntent;
	private TextView mTextView;
	
	private int mTestStep;
	/**
	 * Broadcast actions that mBackcoverInfoReceiver is registered for in onCreate.
	 */
	private final String mActionOpen = "com.teltario.backcover.OPEN";   
	private final String mActionClose = "com.teltario.backcover.CLOSE";
    /**
     * Expected value for each step, indexed by mTestStep. onCreate replaces both entries with "0"
     * and "1" before polling starts, so the polling handler compares sensor output against those.
     */
    private String[] mTestStepSpec = {mActionOpen, mActionClose};
    /**
     * Checklist rows. Rows 0 and 1 stand for the two test steps, and rows 2 and 3 are hidden.
     */
    private LinkedList<CheckItem> itemPool = new LinkedList<CheckItem>();
    private boolean mRegisterReceiverFlag = false;
    String modelName ;   
    /**
     * Shared with the polling thread: its loop runs while this is true, and the handler ignores
     * messages once it is false.
     */
    boolean mTesting = false;
    /**
     * Default shell command; the first character of its output is the sensor state. The first
     * ';'-separated token of the test input replaces it unless that token is "0".
     */
    public String sHallSensorCmd = "cat /data/data/hallsensor_status";
    /**
     * Latch so that only the first doFinishTest call reports, although the Fail button, a pass,
     * errors and onDestroy can all call it.
     */
    private boolean bDoFinishTest = false;

   @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {
		    super.onCreate(savedInstanceState);
    		mActivity = this;
		    mIntent  = getIntent();
		    
		    // If the shared dataset can't be set up, the test fails at once and returns before any
		    // view, thread or receiver is created.
		    if ( DATASET_SMMI.checkDATASET_SMMI(mActivity) == false ) {
		    	mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
		    	mObjTestInfo.setDescription("init SMMI fail!");
	    			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
	    			doFinishTest(getString(R.string.intent_extra_Fail));	    	
	    			return;
		    }   	
		    
		    mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());     
		    mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
		    mActivity.setTitle(mObjTestInfo.getTestItem());
		    setContentView(R.layout.halfauto_template);
		    mActivity.findViewById (R.id.halfauto_template_Button_fail).setOnClickListener(mActivity);
		    mTextView = (TextView) mActivity.findViewById (R.id.halfauto_template_TextView01);
		    itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl1),  	(ImageView)findViewById(R.id.imgWell1),		(TextView)findViewById(R.id.halfauto_template_tv1)));
	        itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl2),	(ImageView)findViewById(R.id.imgWell2),  	(TextView)findViewById(R.id.halfauto_template_tv2)));
	        itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl3),  	(ImageView)findViewById(R.id.imgWell3),  	(TextView)findViewById(R.id.halfauto_template_tv3)));
	        itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl4),  	(ImageView)findViewById(R.id.imgWell4),  	(TextView)findViewById(R.id.halfauto_template_tv4))); 
	        
	        // change the layout for all devices
	        initHalfautoUI();           
	        
	        // get model name
	    		modelName = Build.MODEL.replace("\n", "");
	    		
	    		// get Input cmd in tester
	    		String[] token = mObjTestInfo.getInput().split(";");
    		// Example: the input "cat /sys/x;Open;Closed" sets the command to "cat /sys/x" and,
    		// having three tokens, labels rows 0 and 1 "Open" and "Closed". The input "0" keeps
    		// the default command and the default labels.
    		if (!token[0].contentEquals("0")){
    			sHallSensorCmd = token[0];
    		}
    		Log.d(getString(R.string.app_name), "sHallSensorCmd = " + sHallSensorCmd);
	    	// The Dock_HallSensor item takes priority over labels given in the input.
	    	if (mObjTestInfo.getTestItem().equals("Dock_HallSensor")){
	    		itemPool.get(0).getTextView().setText(getString(R.string.HallSensor_Test_NoDock_HallSeneor));
	    		itemPool.get(1).getTextView().setText(getString(R.string.HallSensor_Test_Dock_HallSeneor_detected));
	    	} else if (token.length == 3){
	    			itemPool.get(0).getTextView().setText(token[1]);
	    			itemPool.get(1).getTextView().setText(token[2]);
	    		} else {
	    		itemPool.get(0).getTextView().setText(getString(R.string.HallSensor_Test_noBackcover));
	    		itemPool.get(1).getTextView().setText(getString(R.string.HallSensor_Test_Backcover_detected));
	    	}

	        itemPool.get(2).getRelativeLayout().setVisibility(View.INVISIBLE);
	        itemPool.get(3).getRelativeLayout().setVisibility(View.INVISIBLE);
	        mTestStep = 0;
	        mTextView.setText(getString(R.string.HallSensor_Test_remove_Backcover));   
		    	mTestStepSpec[0] = "0";
		    	mTestStepSpec[1] = "1";

		    	// mTesting must be true before start(), otherwise run() skips its loop and no
		    	// reading is ever taken.
		    	mTesting = true;
		    	// The thread object is created here on the UI thread, so the Handler in its field
		    	// initializer binds to the main looper and handleMessage runs where views may be
		    	// changed.
		    	Thread myThread = new doHallSensorTest();
		    	myThread.start();
		    	
	        // register receiver
		    	this.registerReceiver(mBackcoverInfoReceiver, new IntentFilter(mActionOpen));
		    this.registerReceiver(mBackcoverInfoReceiver, new IntentFilter(mActionClose)); 
		    mRegisterReceiverFlag = true;  
		    
		} catch (Exception e) {
			// Any setup exception fails the test, with the exception text as the description.
			mObjTestInfo.setDescription(e.toString());
	        	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
	        	doFinishTest(getString(R.string.intent_extra_Fail));
		}
    }
       
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.halfauto_template_Button_fail:				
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
	public void onDestroy() {
		super.onDestroy();
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		if (true == mRegisterReceiverFlag) {
			unregisterReceiver(mBackcoverInfoReceiver);
		}
		// Reports Fail only if no result has been sent yet. After a pass or an earlier fail, the
		// latch makes this call do nothing.
		doFinishTest(getString(R.string.intent_extra_Fail));
	}
    
    private void doFinishTest(String result) {
    		if (!bDoFinishTest) {
		    	bDoFinishTest = true;
		    	// Clearing mTesting ends the poll loop within one sleep period and makes any
		    	// still-queued handler message do nothing.
		    	mTesting = false;
		    	mObjTestInfo.setResult(result);
		    	Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
		    	mActivity.sendBroadcast(intent);		    	  
        	mActivity.finish();
		}
    }

   @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {      
    	    // Consumes every key without default handling, so keys such as Back don't leave the
    	    // test. The Fail button is the user's way out.
    	    return true;
    }   
    
    /**
     * Poll loop: run() posts an empty message every 500 ms while mTesting holds, and each message
     * triggers one sensor read on the UI thread.
     */
    private class doHallSensorTest extends Thread {
		private int mmHallSensorState;
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Drops messages that were still queued after the test ended or all steps passed.
				if (mTesting && mTestStep < mTestStepSpec.length) {
					super.handleMessage(msg);
					try {					
							String sResult = COMMON_FUNC.getSystemOutput(sHallSensorCmd);
							// Only the first character counts: output "1\n" gives "1" and state 1.
							// A non-digit first character makes Integer.valueOf throw, which the
							// catch turns into Fail. Empty output gives 999 and leaves sResult
							// empty, so it can never match a step.
							if (sResult.length() != 0) {
								sResult = sResult.substring(0, 1);
								mmHallSensorState = Integer.valueOf(sResult);
							} else {
								mmHallSensorState = 999;
							}
							switch (mmHallSensorState){
									case 0:
										mTextView.setText(getString(R.string.HallSensor_Test_Magnet_detected));
										break;
									case 1:
										mTextView.setText(getString(R.string.HallSensor_Test_No_magnet));
										break;
									case 999:
										mTextView.setText(getString(R.string.HallSensor_Test_CatValue_Error));
										break;
							}
							mTextView.invalidate();
							

							// Check result
							if (sResult.equalsIgnoreCase(mTestStepSpec[mTestStep])) {
								itemPool.get(mTestStep).getTextView().setTextColor(Color.WHITE);
								itemPool.get(mTestStep).getImageView().setVisibility(View.VISIBLE);
								mTestStep++;
								if(mTestStep>=mTestStepSpec.length){                                
								    mTesting = false;
									doFinishTest(getString(R.string.intent_extra_Pass));
								}
							}							
					} catch (Exception e) {
						doFinishTest(getString(R.string.intent_extra_Fail));
						mTesting = false;
						e.printStackTrace();						
					}
				}
			}
		};
		
		@Override
		public void run() {
			try {				
				while (mTesting) {					
                		mHandler.sendMessage(mHandler.obtainMessage());                		
                		// The sleep sets the poll rate. An interrupt leaves the loop through the
                		// catch and reports Fail.
                		Thread.sleep(500);
				}
				
			} catch (Exception e) {
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}
	}   

    /**
     * Advances the same step counter as the poller when the action string equals the expected
     * value for the current step. A receiver registered without a handler runs on the main thread,
     * so it touches mTestStep and the views on the same thread as the poll handler.
     */
    private BroadcastReceiver mBackcoverInfoReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(getString(R.string.app_name), "Broadcast action: " +  action);
			mTextView.setText(action);
						
			// The bounds check comes first because all steps may already be done when a broadcast
			// arrives.
			if(mTestStep < mTestStepSpec.length && mTestStepSpec[mTestStep].equals(action)){
				itemPool.get(mTestStep).getTextView().setTextColor(Color.WHITE);
				itemPool.get(mTestStep).getImageView().setVisibility(View.VISIBLE);
				mTestStep++;
				if(mTestStep>=mTestStepSpec.length){
	                Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS"); 
			    	doFinishTest(getString(R.string.intent_extra_Pass));
				}
			}
		}
	};

    /**
     * Scales the template against a 360 x 640 reference: each size is the screen dimension times
     * the reference value over 360 or 640. Example on a 720 x 1280 display: side padding is
     * 720*24/360 = 48 px, top padding 1280*80/640 = 160 px, and text size 1280*18/640 = 36 px.
     */
    private void initHalfautoUI() {
        // findview
        Button btnFail = (Button) mActivity.findViewById(R.id.halfauto_template_Button_fail);
        TextView tvDes = (TextView) mActivity.findViewById(R.id.halfauto_template_TextView01);
        View vLine     = mActivity.findViewById(R.id.halfauto_vLine);
        RelativeLayout rlHalfauto =(RelativeLayout) mActivity.findViewById(R.id.halfauto_template_RelativeLayout01);
        
        rlHalfauto.setPadding(Math.round(DATASET_SMMI.getScreen_Display_Width() * 24 / 360f), 
        		              Math.round(DATASET_SMMI.getScreen_Display_Height() * 80 / 640f), 
        		              Math.round(DATASET_SMMI.getScreen_Display_Width() * 24 / 360f), 
        		              Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640f));
        
        LayoutParams vLineParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
        // Fixed 3 px height for the divider, which is placed below the description text.
        vLineParams.height         = 3;
        vLineParams.setMargins(0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640f),
        					   0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640f));
        vLineParams.addRule(RelativeLayout.BELOW, R.id.halfauto_template_TextView01);
        vLine.setLayoutParams(vLineParams);
        
        btnFail.setHeight(Math.round(DATASET_SMMI.getScreen_Display_Height() * 40 / 640f)); 
        for (int i = 0 ; i < itemPool.size(); i++) {
	        // Reuses each row's existing layout params, so only the margins change and the rules
	        // from the layout file stay.
	        LayoutParams relativeParams = (LayoutParams) itemPool.get(i).getRelativeLayout().getLayoutParams();	   
	        relativeParams.setMargins(0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 15 / 640f), 
	        			              0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 15 / 640f));	        
	        itemPool.get(i).getRelativeLayout().setLayoutParams(relativeParams); 	
	        itemPool.get(i).getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18 / 640f);
	        itemPool.get(i).getTextView().setPadding(Math.round(DATASET_SMMI.getScreen_Display_Height() * 15 / 640f), 0, 0, 0);
	    }
                
        tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18 / 640f);
    }
    
}
