/*
 * Runs a semi-automatic charging check driven by battery broadcasts. The test input is a
 * comma-separated list of up to four expected states, each 1 for charging or -1 for not charging,
 * and each state is shown as a row in the layout. onCreate parses the list, labels the rows, hides
 * the unused ones and registers mBatInfoReceiver for ACTION_BATTERY_CHANGED. Each broadcast is
 * reduced to a flag; when the flag equals the current step's expected value, that row is ticked
 * and the step advances. Clearing the last step reports Pass, while the fail button, the wireless
 * alert, setup errors and destruction report Fail, all through doFinishTest, which reports only
 * once.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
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
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.CheckItem;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.util.LinkedList;

public class Charger_Test extends Activity implements View.OnClickListener {
	private Charger_Test mActivity;
	private Intent mIntent;
	private OBJ_TEST_INFO mObjTestInfo;
	
	private TextView mTextView;
	/**
	 * Index of the step currently being waited for, both in mTestStepResult and in itemPool; it
	 * moves forward only and never goes back.
	 */
	private int mTestStep;
    /**
     * Expected charging flag per step, parsed from the test input: 1 expects charging and -1
     * expects not charging.
     */
    private int[] mTestStepResult;
	/**
	 * Holds the sticky battery intent that registerReceiver returns; the code treats non-null as
	 * "receiver still registered", and the receiver clears it after unregistering itself so
	 * onDestroy does not unregister it again.
	 */
	private Intent mReceiverIntent;
	
	/**
	 * The four step rows from the layout, in screen order; step i of mTestStepResult is drawn by
	 * itemPool.get(i).
	 */
	private LinkedList<CheckItem> itemPool = new LinkedList<CheckItem>();

    /**
     * Set on the first doFinishTest call so that later calls, for example the one from onDestroy
     * after a pass, send no second result.
     */
    private boolean bDoFinishTest = false;

	/**
	 * Turns each battery broadcast into chargingflag: 1 for charging or full on a plug, -1 for not
	 * charging or a wrong wireless source, and 0 when nothing could be decided.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String tmpStr = "";
			int chargingflag = 0;
		    if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
		    	int plugType = intent.getIntExtra("plugged", 0); // 1 = AC, 2 = USB, 4 = wireless
		    	int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
		    	int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

		    	// EXTRA_VOLTAGE is in millivolts, so dividing by 1000 gives volts; for example,
		    	// 4200 is shown as 4.2V.
		    	tmpStr = getString(R.string.Charger_Test_Voltage) + (float)voltage / 1000 + "V\n";
		    	// Only these two test items are evaluated; for any other item the flag stays 0 and
		    	// only the voltage is shown.
		    	if (mObjTestInfo.getTestItem().equals("USBCharger_Test") || mObjTestInfo.getTestItem().equals("Wireless_Charger_Test")) {
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        if (plugType > 0) {
                            if (mObjTestInfo.getTestItem().equals("USBCharger_Test") && plugType == BatteryManager.BATTERY_PLUGGED_USB) {
                                tmpStr += getString(R.string.Charger_Test_USB_Charging);
                            } else if (mObjTestInfo.getTestItem().equals("USBCharger_Test") && plugType == BatteryManager.BATTERY_PLUGGED_AC) {
                                tmpStr += getString(R.string.Charger_Test_AC_Charging);
                            } else if (mObjTestInfo.getTestItem().equals("AC_Charger_Test") && plugType == BatteryManager.BATTERY_PLUGGED_AC) {
                                tmpStr += getString(R.string.Charger_Test_AC_Charging);
                            } else if (mObjTestInfo.getTestItem().equals("AC_Charger_Test") && plugType == BatteryManager.BATTERY_PLUGGED_USB) {
                                tmpStr += getString(R.string.Charger_Test_USB_Charging);
                            } else if (mObjTestInfo.getTestItem().equals("Wireless_Charger_Test") && plugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                                tmpStr += getString(R.string.Charger_Test_Wireless_Charging);
                            }
                            // Any plug type counts as charging here, even when none of the label
                            // branches above matched.
                            chargingflag = 1;
                            // In a wireless test a wired plug overrides the charging result: the
                            // alert is shown and the flag becomes -1, and pressing the alert's OK
                            // button fails the test.
                            if (mObjTestInfo.getTestItem().equals("Wireless_Charger_Test") && plugType != BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                                doShowAlertMessage(getString(R.string.Charger_Test_remove_Charger), getString(R.string.Charger_Test_remove_Charger_Des));
                                tmpStr += getString(R.string.Charger_Test_remove_Charger);
                                chargingflag = -1;
                            }
                        } else {
                            tmpStr += getString(R.string.Charger_Test_noplugType_detected);
                        }
                    } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                        // A full battery still counts as charging while a plug is present; with no
                        // plug it counts as not charging.
                        if (plugType > 0) {
                            tmpStr += getString(R.string.Charger_Test_Battery_Full);
                            chargingflag = 1;
                        } else {
                            tmpStr += getString(R.string.Charger_Test_Not_Charging);
                            chargingflag = -1;
                        }
                    } else {
                        // Covers the discharging, not-charging and unknown status values.
                        tmpStr += getString(R.string.Charger_Test_Not_Charging_plugin);
                        chargingflag = -1;
                    }
		    	}
		    }
		    mTextView.setText(tmpStr);
			
			// One broadcast can advance at most one step, so consecutive steps need separate
			// broadcasts. For example, with input "1,-1" the first charging broadcast ticks row 0,
			// and a later unplugged broadcast that yields -1 ticks row 1 and passes.
			if ( chargingflag == mTestStepResult[mTestStep] ) {

			    // A matched row is marked by white text and its check image becoming visible.
			    itemPool.get(mTestStep).getTextView().setTextColor(Color.WHITE);
			    itemPool.get(mTestStep).getImageView().setVisibility(View.VISIBLE);

			    mTestStep++;
                // The step that reaches the end of the array passes the test and stops further
                // broadcasts from being handled.
                if (mTestStep >= mTestStepResult.length) {
					unregisterReceiver(mBatInfoReceiver);
					mReceiverIntent = null;
					Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
					doFinishTest(getString(R.string.intent_extra_Pass));
				}
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try {
	        super.onCreate(savedInstanceState);
	        mActivity = this;
	        mIntent = mActivity.getIntent();

	    	// A failed dataset check reports Fail, but setup below still runs.
	    	if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
	    	}
	    	// The orientation comes from the dataset, so checkDATASET_SMMI runs before it.
	    	mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
	    	
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
	    	
			getActionBar().hide();
	    	setContentView(R.layout.halfauto_template);
	        
	    	mActivity.findViewById(R.id.halfauto_template_Button_fail).setOnClickListener(mActivity);
	        mTextView = (TextView) mActivity.findViewById(R.id.halfauto_template_TextView01);
			
			itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl1), (ImageView) findViewById(R.id.imgWell1), (TextView) findViewById(R.id.halfauto_template_tv1)));
			itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl2), (ImageView) findViewById(R.id.imgWell2), (TextView) findViewById(R.id.halfauto_template_tv2)));
			itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl3), (ImageView) findViewById(R.id.imgWell3), (TextView) findViewById(R.id.halfauto_template_tv3)));
			itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl4), (ImageView) findViewById(R.id.imgWell4), (TextView) findViewById(R.id.halfauto_template_tv4)));
			
			initHalfautoUI();
			
	        // An empty or non-numeric token makes Integer.valueOf throw NumberFormatException,
	        // which the catch below reports as Fail. An empty input still splits into one empty
	        // token.
	        String[] token = mObjTestInfo.getInput().split(",");
	        // The count is limited by the four rows in itemPool, so five or more steps fail at
	        // once.
	        if (token.length > itemPool.size()) {
				mObjTestInfo.setDescription("Number of Test Step must be equal to or smaller than 4");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
	        } else {
	        	mTestStepResult = new int[token.length];
	        	int tmpIndex;
                for (tmpIndex = 0; tmpIndex < mTestStepResult.length; tmpIndex++) {
                    mTestStepResult[tmpIndex] = Integer.valueOf(token[tmpIndex]);
		            // Any value other than -1 gets the "charging" label, although only 1 can match
		            // a broadcast flag that is not 0.
		            if (mTestStepResult[tmpIndex] == -1) {
		            	itemPool.get(tmpIndex).getTextView().setText(getString(R.string.Charger_Test_NotCharging));
		            } else {
		            	itemPool.get(tmpIndex).getTextView().setText(getString(R.string.Charger_Test_Charging));
		            }
		        }
                // Rows beyond the step count are made INVISIBLE rather than GONE, so they keep
                // their space in the layout.
                for(; tmpIndex < itemPool.size(); tmpIndex++) {
                    itemPool.get(tmpIndex).getRelativeLayout().setVisibility(View.INVISIBLE);
                }
            
	            mTestStep = 0;
	            // The receiver is registered only after mTestStepResult and mTestStep are set,
	            // because the sticky battery broadcast can be delivered soon after registering.
	            mReceiverIntent = registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));	
	        }
    	} catch (Exception e) {
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
    	}	
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");

        // Unregisters only while the receiver is still registered, then reports Fail; when a
        // result was already sent, doFinishTest does nothing.
        if (mReceiverIntent != null) {
        	unregisterReceiver(mBatInfoReceiver);
        }
        doFinishTest(getString(R.string.intent_extra_Fail));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.halfauto_template_Button_fail:
            {
				mObjTestInfo.setDescription("Fail button is pressed!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
                break;
            }
		}
	}
	
    /**
     * Stores the result on the test info, broadcasts it as an intent and closes the activity, all
     * at most once per activity.
     */
    private void doFinishTest(String result)
    {
        if( ! bDoFinishTest)
        {
            bDoFinishTest = true;
            
            mObjTestInfo.setResult(result);
            Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
            mActivity.sendBroadcast(intent);       	
    		mActivity.finish();
        }
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key, including Back, so keys handled here cannot leave the test.
		return true;
	}
	
	/**
	 * The later setTitle(title) replaces the Test_Caution title set just before it.
	 */
	private void doShowAlertMessage(String title, String Msg) {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.Test_Caution))
		.setMessage(Msg)
		.setCancelable(false)
		.setTitle(title)
		.setNeutralButton(getString(R.string.layout_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
				mObjTestInfo.setDescription("do not remove AC/USB charger");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		})
		.show();
	}

    @Override
    public void onPause() {
        super.onPause();
        // Turns off the transition animation when the activity is paused or closed.
        overridePendingTransition(0, 0);
    }

    private void initHalfautoUI() {
		Button btnFail = (Button)mActivity.findViewById(R.id.halfauto_template_Button_fail);
		TextView tvDes = (TextView)mActivity.findViewById(R.id.halfauto_template_TextView01);
		View vLine = mActivity.findViewById(R.id.halfauto_vLine);
		
		RelativeLayout rlHalfauto = (RelativeLayout) mActivity.findViewById(R.id.halfauto_template_RelativeLayout01);
		// Sizes are scaled from a 360x640 reference to the display from DATASET_SMMI; for example,
		// on a 1280-pixel-high screen the top padding is 80*1280/640 = 160 px.
		rlHalfauto.setPadding(
				Math.round(DATASET_SMMI.getScreen_Display_Width() * 24 / 360f ),
				Math.round(DATASET_SMMI.getScreen_Display_Height() * 80 / 640f ),
				Math.round(DATASET_SMMI.getScreen_Display_Width() * 24 / 360f ),
				Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640f ));

		RelativeLayout.LayoutParams vLineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		vLineParams.height = 3;
		vLineParams.setMargins(0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640f ), 0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640f ));
		vLineParams.addRule(RelativeLayout.BELOW, R.id.halfauto_template_TextView01);
		vLine.setLayoutParams(vLineParams);

		// The text sizes below are given in raw pixels; 18/640 of a 1280-pixel height gives 36 px.
		btnFail.setHeight(Math.round(DATASET_SMMI.getScreen_Display_Height() * 40 / 640f ));
		
		for (int i = 0; i < itemPool.size(); i++) {
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) itemPool.get(i).getRelativeLayout().getLayoutParams();
			relativeParams.setMargins(0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 15 / 640f ),
					0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 15 / 640f ));
			itemPool.get(i).getRelativeLayout().setLayoutParams(relativeParams);

			itemPool.get(i).getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18 / 640f);
			itemPool.get(i).getTextView().setPadding(
					Math.round(DATASET_SMMI.getScreen_Display_Height() * 15 / 640f ), 0, 0, 0);
		}
		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18 / 640f);
    }
}
