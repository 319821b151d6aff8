/*
 * Walks the user through a manual screen check by taps on a full-screen layout. Each tap advances
 * mStep: the first six taps fill the background with six colours, the next six set the window
 * brightness from dim to full, and the thirteenth asks the user to judge the screen in a Pass/Fail
 * dialog. onCreate builds the full-screen window and starts the doDisplay_Test thread, whose run()
 * attaches the tap listener. onClick then calls the thread's sendMessage, which picks the colour
 * or brightness and posts to a Handler that applies it. The dialog choice, a setup exception or
 * destruction is reported through doFinishTest, which sends the result only once.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

public class Display_Test extends Activity implements View.OnClickListener {
	private Display_Test mActivity;
	private Intent mIntent;
	private OBJ_TEST_INFO mObjTestInfo;
	
	/**
	 * Used for steps 1 to 6. Every entry has a non-zero alpha, so even BLACK is a non-zero int and
	 * the handler treats it as a colour.
	 */
	private final int[] mDisplayColorArray = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE, Color.GRAY};
	/**
	 * Window brightness fractions for steps 7 to 12: 0.05, 0.2, 0.4, 0.6, 0.8 and 1.0.
	 */
	private final double[] mBackLightLevelArray = {1.0/20.0, 1.0/5.0, 2.0/5.0, 3.0/5.0, 4.0/5.0, 5.0/5.0};
	/**
	 * Number of taps in the current pass, from 0; step 13 resets it to 0.
	 */
	private int mStep;
	private Thread mThread;
	private boolean bDoFinishTest = false;
    
    @Override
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
			// Looks up the string resource named "TestItem_" plus the test item. If there is none,
			// getIdentifier returns 0 and getString throws, so the catch reports Fail.
			mActivity.setTitle(getString(getResources().getIdentifier("TestItem_" + mObjTestInfo.getTestItem() , "string", getPackageName())));
	        
	        // requestWindowFeature must come before setContentView, otherwise the window throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setContentView(R.layout.manual_template);
	        
	        initUI();
	        
			mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.INVISIBLE);
	        mActivity.findViewById(R.id.manual_template_Button_pass).setVisibility(View.INVISIBLE);
	        mActivity.findViewById(R.id.manual_template_Button_fail).setVisibility(View.INVISIBLE);
	        mActivity.findViewById(R.id.manual_template_Button_start).setOnClickListener(mActivity);
	        mActivity.findViewById(R.id.manual_template_Button_pass).setOnClickListener(mActivity);
	        mActivity.findViewById(R.id.manual_template_Button_fail).setOnClickListener(mActivity);
			
	        // The thread is constructed here on the main thread, so its Handler field is bound to
	        // the main looper and handleMessage can change views.
	        mThread = new doDisplay_Test();
	        mThread.start();
            
            Toast.makeText(mActivity, getString(R.string.Display_Test_clickscreen), Toast.LENGTH_LONG).show();   
    	} catch (Exception e) {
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
	protected void onDestroy() {
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		
        // Reports Fail only if no result was sent yet; otherwise doFinishTest does nothing.
        doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Only taps on the full-screen layout are handled here, and they arrive only after
			// run() has attached this listener.
			case R.id.manual_template_RelativeLayout01:
			{
				mStep++;
				Log.d("DisplayDebug", "mStep is " + mStep);
				((doDisplay_Test)mThread).sendMessage();
				break;
			}
        }
	}
    
	private class doDisplay_Test extends Thread {
		private RelativeLayout mmRelativeLayout;
		private WindowManager.LayoutParams mmWMLP;
		private int mmColor = 0;
		private float mmBackLightLevel = 0;		

	    Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
				// The three branches follow sendMessage's phases: a non-zero colour means steps 1
				// to 6, a non-zero brightness means steps 7 to 12, and both at zero means the
				// sequence ended.
				if (mmColor != 0) {
					mmRelativeLayout.setBackgroundColor(mmColor);
				} else if (mmBackLightLevel != 0) {
					// screenBrightness sets this window's brightness as a fraction from 0 to 1.
					mmWMLP.screenBrightness = mmBackLightLevel;
					getWindow().setAttributes(mmWMLP);
				} else {
					// show pass fail menu to do the tests
					showPassFailDialog(getString(R.string.Test_TestFinished), getString(R.string.Test_TestFinished_Des));
					// Makes the layout not clickable so further taps do not advance past the
					// dialog.
					mmRelativeLayout.setClickable(false);
				}
				mmRelativeLayout.invalidate();
	        }
	    };
		
		/**
		 * Does only one-time setup and then ends; the colour changes are driven by sendMessage and
		 * the Handler, not by this thread.
		 */
		public void run() {
			try {
				mmRelativeLayout = (RelativeLayout)mActivity.findViewById(R.id.manual_template_RelativeLayout01);
				mmRelativeLayout.setOnClickListener(mActivity);
				mmWMLP = mActivity.getWindow().getAttributes();
				
		        mmRelativeLayout.setClickable(true);
			} catch (Exception e) {
				mObjTestInfo.setDescription(e.toString());
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}
		public void sendMessage() {
			// Traced values: mStep 4 uses index 3, which is BLACK; mStep 9 uses brightness index
			// 2, which is 0.4. Step 7 also clears mmColor, so the handler switches to brightness.
			if (mStep <= 6) {
				mmColor = mDisplayColorArray[mStep-1];
			} else if (mStep > 6 && mStep < 13) {
				mmColor = 0;
				mmBackLightLevel = (float) mBackLightLevelArray[mStep-7];
			} else {
				// mmColor is already 0 from step 7, so clearing the brightness makes the handler
				// show the dialog.
				mmBackLightLevel = 0.0f;
				mStep = 0;
			}
			
			mHandler.sendMessage(mHandler.obtainMessage());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each listed key and any other key return true, so no key press is passed on.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			case KeyEvent.KEYCODE_WINDOW:
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				return true;
		}
		return true;
	}
	
	private void showPassFailDialog(String title, String Msg) {
		Log.d(getString(R.string.app_name), "showPassFailDialog");
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(Msg)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.Test_PASS), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
				doFinishTest(getString(R.string.intent_extra_Pass));
			}
		})
		.setNegativeButton(getString(R.string.Test_FAIL), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mObjTestInfo.setDescription("Fail button is pressed!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		})
		.show();
	}

    /**
     * Stores the result, broadcasts it as an intent and closes the activity, all at most once.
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

    private void initUI() {
		Button btnFail = (Button)mActivity.findViewById(R.id.manual_template_Button_fail);
		Button btnPass = (Button)mActivity.findViewById(R.id.manual_template_Button_pass);
		Button button = (Button)mActivity.findViewById(R.id.manual_template_Button_start);
		TextView tvDes = (TextView)mActivity.findViewById(R.id.manual_template_TextView01);
		
		RelativeLayout rlManual = (RelativeLayout) mActivity.findViewById(R.id.manual_template_RelativeLayout01);
		// Scaled from a 360x640 reference; for example, on a 720-pixel-wide screen the side
		// padding is 24*720/360 = 48 px.
		rlManual.setPadding(
				Math.round(DATASET_SMMI.getScreen_Display_Width() * 24 / 360f ),
				0,
				Math.round(DATASET_SMMI.getScreen_Display_Width() * 24 / 360f ),
				Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640f ));

		tvDes.setPadding(0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 80 / 640f ), 0, 0);

		btnFail.setHeight(Math.round(DATASET_SMMI.getScreen_Display_Height() * 40 / 640f ));
		btnPass.setHeight(Math.round(DATASET_SMMI.getScreen_Display_Height() * 40 / 640f ));

		// Each button is 142/360 of the screen width, so 284 px on a 720-pixel-wide screen.
		btnFail.setWidth(Math.round(DATASET_SMMI.getScreen_Display_Width() * 142 / 360f ));
		btnPass.setWidth(Math.round(DATASET_SMMI.getScreen_Display_Width() * 142 / 360f ));
		
		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18 / 640f);
	}
}
