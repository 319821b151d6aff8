/*
 * Runs a manual factory test that opens another app, named by the first ';'-separated field of the
 * test input, and then waits for the operator to press Pass or Fail. onCreate checks the shared
 * SMMI dataset, turns the launching intent into a test-info object, lays out the shared manual
 * template scaled to the screen, and starts the target app. doFinishTest records the result,
 * broadcasts it once and finishes the activity. onDestroy reports Fail, which has no effect when a
 * result was already sent.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

public class DigitalTV_Test extends Activity implements View.OnClickListener{
	 private Intent mIntent;
	    private DigitalTV_Test mActivity;
		/**
		 * Guard so the result broadcast and finish() happen at most once, whichever path reaches
		 * doFinishTest first.
		 */
		private boolean bDoFinishTest=false;
	    private OBJ_TEST_INFO mObjTestInfo;

		/**
		 * Fields of the test input split on ';'. Index 0 is the package whose launch activity is
		 * started.
		 */
		private String[] mStrParam;

		
	


		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        try{
                    super.onCreate(savedInstanceState);
	            mActivity=this;
	            mIntent=mActivity.getIntent();
				// INIT SMMI
	            if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
	                // The test info is parsed here as well, so the failure can be recorded and
	                // broadcast before the normal setup runs.
	                mObjTestInfo=COMMON_FUNC.parseIntent2TestInfo(mActivity,mIntent);
	                mObjTestInfo.setDescription("init SMMI fail!");
	                Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
	                doFinishTest(getString(R.string.intent_extra_Fail));
	            }
	            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
	            mObjTestInfo=COMMON_FUNC.parseIntent2TestInfo(mActivity,mIntent);
	            getActionBar().hide();
	            setContentView(R.layout.manual_template);
	            initUI();
	            mActivity.findViewById(R.id.manual_template_Button_pass).setOnClickListener(mActivity);
	            mActivity.findViewById(R.id.manual_template_Button_fail).setOnClickListener(mActivity);
				// Start is hidden because the target app is launched automatically at the end of
				// onCreate.
				mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.INVISIBLE);
	            ((TextView) mActivity.findViewById(R.id.manual_template_TextView01)).setText(getString(R.string.DigitalTV_Test_CheckWorkOrNot));
	            mActivity.findViewById(R.id.manual_template_TextView01).setVisibility(View.VISIBLE);
				
	              // For example, an input of "a.b.c;x" gives ["a.b.c", "x"], and "a.b.c" is
	              // launched.
	              mStrParam=mObjTestInfo.getInput().split(";");
			
				for ( int i=0; i < mStrParam.length; i++)
				{
			             Log.d(getString(R.string.app_name), "mStrParam["+i+"] is "+mStrParam[i]);
				}

			// The launch happens after the template is shown, so this screen with Pass and Fail is
			// underneath when the operator comes back.
			CallActivity();
	        }catch(Exception e){
	            e.printStackTrace();
	            // Any exception in setup, including one from CallActivity, ends the test as Fail
	            // with the exception text as its description.
	            mObjTestInfo.setDescription(e.toString());
	            Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
	            doFinishTest(getString(R.string.intent_extra_Fail));
	        }

	    }
		@Override
	    protected void onResume() {
	        super.onResume();
	        
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        overridePendingTransition(0, 0);
	    }

	    @Override
	    protected void onDestroy() {
	        Log.d(getString(R.string.app_name),mObjTestInfo.getTestItem()+" onDestroy");
	        // Fail is sent only if Pass or Fail has not already finished the test, because
	        // doFinishTest checks bDoFinishTest.
	        doFinishTest(getString(R.string.intent_extra_Fail));
	        super.onDestroy();
	    }

		@Override
	    public void onClick(View v) {
	        switch (v.getId()) {	
	        case R.id.manual_template_Button_pass:
	            Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
	            doFinishTest(getString(R.string.intent_extra_Pass));
	            break;
	        case R.id.manual_template_Button_fail:
	            mObjTestInfo.setDescription("Fail button is pressed!");
	            Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
	            doFinishTest(getString(R.string.intent_extra_Fail));
	            break;
	        default:
	            break;
	        }
	    }

	    /**
	     * Stores the result in the test info, converts it back to an intent and broadcasts it,
	     * then finishes. Later calls do nothing.
	     */
	    private void doFinishTest(String result){
	        if(!bDoFinishTest){
	            bDoFinishTest=true;
	            mObjTestInfo.setResult(result);
	            Intent intent=COMMON_FUNC.setTestInfo2Intent(mActivity,mObjTestInfo);
	            mActivity.sendBroadcast(intent);
	            mActivity.finish();
	        }       
	    }
		/**
		 * Any exception thrown while launching propagates to the catch in onCreate.
		 */
		private  void CallActivity(){
   
      Intent  ToDigiTVIntent = getPackageManager().getLaunchIntentForPackage(mStrParam[0] );
      startActivity(ToDigiTVIntent);  
		
		}
		
		/**
		 * Every key is reported as consumed, so the default key handling in onKeyDown does not
		 * run.
		 */
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        return true;
	    }

	    private void initUI(){
	        Button btnFail=((Button)mActivity.findViewById(R.id.manual_template_Button_fail));
	        Button btnPass=((Button)mActivity.findViewById(R.id.manual_template_Button_pass));
			Button btnstart =((Button)mActivity.findViewById(R.id.manual_template_Button_start));
	        TextView tvDes=((TextView)mActivity.findViewById(R.id.manual_template_TextView01));
	        RelativeLayout rlManual=(RelativeLayout)mActivity.findViewById(R.id.manual_template_RelativeLayout01);

	        // Sizes are scaled from a 360x640 reference layout. For example, with a display width
	        // of 1080, the side padding is round(1080*24/360) = 72 px.
	        rlManual.setPadding(Math.round(DATASET_SMMI.getScreen_Display_Width()*24/360f),0,
	                Math.round(DATASET_SMMI.getScreen_Display_Width()*24/360f),
	                Math.round(DATASET_SMMI.getScreen_Display_Height()*20/640f));
	        tvDes.setPadding(0,Math.round(DATASET_SMMI.getScreen_Display_Height()*80/640f),0,0);
	        
	        RelativeLayout.LayoutParams lpPass=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        RelativeLayout.LayoutParams lpFail=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    
	        // With a width of 1080, each button is round(1080*142/360) = 426 px wide.
	        lpPass.width=Math.round(DATASET_SMMI.getScreen_Display_Width()*142/360f);
	        lpFail.width=Math.round(DATASET_SMMI.getScreen_Display_Width()*142/360f);
	     
	        
	        lpPass.height=Math.round(DATASET_SMMI.getScreen_Display_Height()*40/640f);
	        lpFail.height=Math.round(DATASET_SMMI.getScreen_Display_Height()*40/640f);

	        
	        // Pass is placed at the bottom end corner and Fail at the bottom start corner, so they
	        // sit on opposite sides.
	        lpPass.addRule(RelativeLayout.ALIGN_PARENT_END);
	        lpPass.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        

	        lpFail.addRule(RelativeLayout.ALIGN_PARENT_START);
	        lpFail.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	   
	        
	        
	        btnPass.setLayoutParams(lpPass);
	        btnFail.setLayoutParams(lpFail);

	        // Text sizes are given in pixels from the display height. For example, with a height
	        // of 1920, the size is 1920*16/640 = 48 px.
	        btnFail.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 16 / 640f);
	        btnPass.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 16 / 640f);
	        tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 16 / 640f);	
	    }
	
	
	
}
