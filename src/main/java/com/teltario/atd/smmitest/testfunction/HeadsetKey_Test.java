/*
 * Runs a headset key test as an activity. It passes when a KEYCODE_HEADSETHOOK key event arrives.
 * It fails when the Fail button is pressed, when no wired headset is found after the user confirms
 * the warning dialog, on setup errors, or when the activity is destroyed before a result. onCreate
 * builds the half-auto template with one visible row and checks for a wired headset through
 * AudioManager. Every outcome goes through doFinishTest, which sends the result broadcast only
 * once and finishes the activity.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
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

public class HeadsetKey_Test extends Activity implements View.OnClickListener { 
	private HeadsetKey_Test mActivity;
	private OBJ_TEST_INFO mObjTestInfo;
	private Intent mIntent;
	private int mTestStep;
	private int[] mTestStepSpec;
	private AudioManager mAudioManager;
	private LinkedList<CheckItem> itemPool = new LinkedList<CheckItem>();
	/**
	 * Latch that lets doFinishTest act only on its first call, so the Fail sent from onDestroy
	 * after a pass is dropped.
	 */
	private boolean bDoFinishTest = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        try {
		    super.onCreate(savedInstanceState);
		    mActivity = this;
		    mIntent = mActivity.getIntent();   
		    
		    if ( DATASET_SMMI.checkDATASET_SMMI(mActivity) == false ) {
		    		mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
		    		mObjTestInfo.setDescription("init SMMI fail!");
		    		Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
		    		doFinishTest(getString(R.string.intent_extra_Fail));	
		    }   	
		     
		    mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
		     mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);        	
		     getActionBar().hide();
		     setContentView(R.layout.halfauto_template);
		     TextView txtMsg = (TextView)findViewById(R.id.halfauto_template_TextView01);
		     txtMsg.setText(getString(R.string.HeadsetKey_Test_PressKey_Des));

		     mTestStepSpec = new int[1];
		     mTestStepSpec[0] = 1;

		     mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);         	

		     mActivity.findViewById (R.id.halfauto_template_Button_fail).setOnClickListener(mActivity);
			 itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl1),  	(ImageView)findViewById(R.id.imgWell1),		(TextView)findViewById(R.id.halfauto_template_tv1)));
		     itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl2),	(ImageView)findViewById(R.id.imgWell2),  	(TextView)findViewById(R.id.halfauto_template_tv2)));
		     itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl3),  	(ImageView)findViewById(R.id.imgWell3),  	(TextView)findViewById(R.id.halfauto_template_tv3)));
		     itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl4),  	(ImageView)findViewById(R.id.imgWell4),  	(TextView)findViewById(R.id.halfauto_template_tv4)));		     
		     
		     // change the layout for all devices
		     initHalfautoUI();
			        
		     itemPool.get(0).getTextView().setText(getString(R.string.HeadsetKey_Test_Headset_Key));		
		     // Only row 0, the headset key row, stays visible. Rows 1 to 3 are hidden but keep
		     // their space, because INVISIBLE is used rather than GONE.
		     for (int i = 1; i < itemPool.size(); i++) {
			    itemPool.get(i).getRelativeLayout().setVisibility(View.INVISIBLE);
		     }
		        
		     mTestStep = 0;
			        
		     // Only warns here. The check that can fail the test runs again when the dialog's
		     // button is pressed, so plugging in a headset before confirming lets the test go on.
		     if (!mAudioManager.isWiredHeadsetOn()) {
		         doShowAlertMessage(getString(R.string.Headset_Test_NoHeadsetFound),
		         getString(R.string.Headset_Test_NoHeadsetFound_Des));
		     }		
        } catch (Exception e) {
	    	    	// Any setup exception ends the test as Fail, with the exception text as the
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
	protected void onDestroy() {
		// doFinishTest runs before super.onDestroy. After an earlier pass or fail it does nothing.
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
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
    
    /**
     * The dialog can't be cancelled, so its only way out is the neutral button. That button
     * rechecks the wired headset and fails the test if it is still absent, otherwise it just
     * closes the dialog.
     */
    private void doShowAlertMessage(String Title,String Msg){
	    new AlertDialog.Builder(this)
	    .setTitle(Title)
	    .setMessage(Msg)
	    .setCancelable(false)
	    .setNeutralButton(getString(R.string.layout_ok), new DialogInterface.OnClickListener() {
	        @Override
          	public void onClick(DialogInterface dialoginterface, int i) {
	        		if (!mAudioManager.isWiredHeadsetOn()){            	    
            				mObjTestInfo.setDescription("The AudioManager ROUTE is not ROUTE_HEADSET");
        	    	    	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
        	    	    	doFinishTest(getString(R.string.intent_extra_Fail));
        	        }
	        }
	    })
	    .show();
	  }
    
    private void doFinishTest(String result) {
    		if (!bDoFinishTest) {
		    bDoFinishTest = true;
		    mObjTestInfo.setResult(result);
		    Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
		    // The result goes back as a broadcast of the intent built from mObjTestInfo, and the
		    // activity then finishes itself.
		    mActivity.sendBroadcast(intent);
		    mActivity.finish();
		}
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
    		// Any key event with this code passes the test. Every other key, Back included, is
    		// consumed and ignored, because true is always returned.
    		if (event.getKeyCode () == KeyEvent.KEYCODE_HEADSETHOOK) {
    			// Headset button press event
    			Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
    			doFinishTest(getString(R.string.intent_extra_Pass));
    		}	
    		
    		return true;
    }
    /**
     * Sizes the template against a 360 x 640 reference, as the screen dimension times the
     * reference value over 360 or 640. On a 720 x 1280 display the top padding is 160 px and the
     * row text is 36 px.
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
        vLineParams.height         = 3;
        vLineParams.setMargins(0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640f),
        					   0, Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640f));
        vLineParams.addRule(RelativeLayout.BELOW, R.id.halfauto_template_TextView01);
        vLine.setLayoutParams(vLineParams);
        
        // New params replace the button's own: full width, pinned to the parent's bottom and
        // 40/640 of the screen height tall, e.g. 80 px on a 1280 px screen. Its text is 16/640 of
        // the height, 32 px there.
        LayoutParams btnFailParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); 
        btnFailParams.height = Math.round(DATASET_SMMI.getScreen_Display_Height() * 40 / 640f);
        btnFailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btnFail.setLayoutParams(btnFailParams); 
        btnFail.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 16 / 640f);
        
        for (int i = 0 ; i < itemPool.size(); i++) {
	        // Keeps each row's existing params, so the layout file's positioning rules survive.
	        // Only the margins, text size and left padding are set.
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
