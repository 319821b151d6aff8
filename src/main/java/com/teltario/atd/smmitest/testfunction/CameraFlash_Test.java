/*
 * Runs a manual camera-flash check: it turns a camera torch on, and the operator presses Pass or
 * Fail to report whether the light came on. On Android M and later, onCreate sets up CameraManager
 * and switches the torch on by camera-id index. Below M, onCreate only finds the back and front
 * camera ids, and onResume opens that camera with torch flash mode and a running preview. onPause
 * and doFinishTest both turn the flash off and release the camera. doFinishTest broadcasts the
 * result once and finishes the activity.
 */
package com.teltario.atd.smmitest.testfunction;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

public class CameraFlash_Test extends Activity implements View.OnClickListener{
	/**
	 * Opened only on the pre-M path in onResume, and released with the flash turned off in both
	 * onPause and doFinishTest.
	 */
	private Camera mCamera = null;
	int numberOfCameras;
	/**
	 * -1 means no camera with that facing was found. On M and later the scan in onCreate does not
	 * run, so both ids stay -1.
	 */
	int backCameraId = -1;
	int frontCameraId = -1;
	private OBJ_TEST_INFO mObjTestInfo;
	private CameraFlash_Test mActivity;
	private Intent mIntent;
	//for android 6.0
	private CameraManager mCameraManager;
	/**
	 * Index 0 is used for the "CameraFlash_Test" item and index 1 for "CameraFlash_Front_Test". It
	 * is set to null if listing the cameras fails.
	 */
	private String[] mCameraIdList;
	private CameraManager.TorchCallback mTorchCallback;

    /** Called when the activity is first created. */
    @TargetApi(Build.VERSION_CODES.M)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            mActivity = this;
            mIntent = mActivity.getIntent();
            // If the dataset check fails, a Fail result is reported and onCreate returns before
            // any layout is built.
            if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
            	mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
            	mObjTestInfo.setDescription("init SMMI fail!");
    			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
    			doFinishTest(getString(R.string.intent_extra_Fail));
    			return;
            }
            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());          
            mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
            getActionBar().hide();
            setContentView(R.layout.manual_template);
            initUI();

            mActivity.findViewById(R.id.manual_template_Button_pass).setOnClickListener(mActivity);
            mActivity.findViewById(R.id.manual_template_Button_fail).setOnClickListener(mActivity);
            // Only Pass and Fail are offered, so the start button of the shared template is
            // hidden.
            mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.INVISIBLE);
            // Camera flash
            ((TextView)mActivity.findViewById(R.id.manual_template_TextView01)).setText(getString(R.string.CameraFlash_Test_checkcameraflash));
            mActivity.findViewById(R.id.manual_template_TextView01).setVisibility(View.VISIBLE);
            // On M and later the torch is switched on right away. Below M this branch only finds
            // the camera ids, and the flash is switched on later in onResume.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    			initData();
    			changeTorchMode(true);
    		}else{
            numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // If several cameras face the same way, the last matching index wins.
            for (int i=0; i < numberOfCameras; i++) {
            	Camera.getCameraInfo(i, cameraInfo);
            	Log.d(getString(R.string.app_name), "CameraId #" + i + ", cameraInfo.facing = " + cameraInfo.facing);
            	if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            		backCameraId = i;
				} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					frontCameraId = i;
				}
            } 
            }
    	}catch(Exception e){
			// Any failure during setup ends the test as Fail through the same one-shot
			// doFinishTest.
			e.printStackTrace();
			mObjTestInfo.setDescription(e.toString());			
			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
    }

	/**
	 * for android 6.0
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void initData() {
		// The torch callback is registered here and unregistered in onDestroy under the same SDK
		// check.
		mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		mTorchCallback = new CameraManager.TorchCallback() {
			@Override
			public void onTorchModeChanged(String cameraId, boolean enabled) {
				super.onTorchModeChanged(cameraId, enabled);
				Log.d(getString(R.string.app_name), "Camera:" + cameraId + " TorchMode change :" + enabled);
			}

			@Override
			public void onTorchModeUnavailable(String cameraId) {
				super.onTorchModeUnavailable(cameraId);
			}
		};
		try {
			mCameraIdList = mCameraManager.getCameraIdList();
		} catch (CameraAccessException e) {
			mCameraIdList = null;
			e.printStackTrace();
		}
		// The no-argument Handler binds to the calling thread's looper, which is the main thread
		// because this runs from onCreate. The callback only logs.
		mCameraManager.registerTorchCallback(mTorchCallback, new Handler());
	}

	/**
	 * for android 6.0
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void changeTorchMode(boolean isChecked) {
		try {
			// The test item name picks the camera index. Any other item name leaves the torch
			// unchanged. Only CameraAccessException is caught here.
			if(mObjTestInfo.getTestItem().equals("CameraFlash_Test")){
				mCameraManager.setTorchMode(mCameraIdList[0], isChecked);
			}
			if(mObjTestInfo.getTestItem().equals("CameraFlash_Front_Test")){
				mCameraManager.setTorchMode(mCameraIdList[1], isChecked);
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	@Override 
	protected void onResume() {
		super.onResume();
		// On M and later both ids are -1, so this branch only logs and mCamera stays null, which
		// skips the block below.
		if(mObjTestInfo.getTestItem().equals("CameraFlash_Test")){
			if (backCameraId != -1) {
				mCamera = Camera.open(backCameraId);
			}else{
				Log.e(getString(R.string.app_name), "backCameraId= -1");
			}
		}
		
		if(mObjTestInfo.getTestItem().equals("CameraFlash_Front_Test")){
			if (frontCameraId != -1) {
				mCamera = Camera.open(frontCameraId);
			}else{
				Log.e(getString(R.string.app_name), "frontCameraId= -1");
			}
		}
		
		// Before M, torch light comes from setting FLASH_MODE_TORCH on the open camera and then
		// starting its preview.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M && mCamera != null) {
			Camera.Parameters p = mCamera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			mCamera.setParameters(p);
			mCamera.startPreview();
		}
	}
	
	@Override 
    protected void onPause() {  
        super.onPause();
        // Releasing here means that coming back to the activity goes through onResume, which opens
        // the camera again and restores the torch.
        if(mCamera != null) {
        	Camera.Parameters parameter = mCamera.getParameters();
        	parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        	mCamera.setParameters(parameter);     	        	             
        	mCamera.stopPreview(); 
            mCamera.release(); 
            mCamera = null; 
         }

        // Passing 0 and 0 turns off the exit transition animation.
        overridePendingTransition(0, 0);
    }
    
    @Override
	protected void onDestroy() {
    	// initData registers the callback only on M and later, so it is unregistered under the
    	// same check, once initData has run.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mCameraManager != null){
    		mCameraManager.unregisterTorchCallback(mTorchCallback);
		}

        Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");    	
		// A Fail result is sent only if nothing was reported yet. After Pass or Fail, the
		// bDoFinishTest guard makes this call do nothing.
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.manual_template_Button_fail:
			// The torch is switched off before the result is reported, because doFinishTest only
			// handles the pre-M mCamera.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				changeTorchMode(false);
			}
			mObjTestInfo.setDescription("Fail button is pressed!");			
			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
			break;
		case R.id.manual_template_Button_pass:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				changeTorchMode(false);
			}
   			Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
   			doFinishTest(getString(R.string.intent_extra_Pass));
			break;
		default:
			break;
		}
	}
	
	private boolean bDoFinishTest = false;
	/**
	 * The flag makes the first call win, so the button handlers and onDestroy together produce a
	 * single broadcast.
	 */
	private void doFinishTest(String result){
		if(!bDoFinishTest){
			bDoFinishTest = true;
			//close camera.
			if(mCamera != null) {
		    	Camera.Parameters parameter = mCamera.getParameters();
		    	parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		    	mCamera.setParameters(parameter);     	        	             
		    	mCamera.stopPreview(); 
		        mCamera.release(); 
		        mCamera = null; 
		     }
			mObjTestInfo.setResult(result);
			// The result travels back as a broadcast built from the test info, not as an activity
			// result.
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity,mObjTestInfo);
			mActivity.sendBroadcast(intent);
			mActivity.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		//consume all keys, including BACK, while testing
		return true;
	}

	/**
	 * Sizes scale from a 360 by 640 reference. On a 1080-wide, 1920-high display, the side padding
	 * is 1080*24/360 = 72 px, and each button is 1080*142/360 = 426 px wide and 1920*40/640 = 120
	 * px high.
	 */
	private void initUI(){
		final Button btnFail = (Button)mActivity.findViewById(R.id.manual_template_Button_fail);
		final Button btnPass = (Button)mActivity.findViewById(R.id.manual_template_Button_pass);
		final Button button = (Button)mActivity.findViewById(R.id.manual_template_Button_start);
		final TextView tvDes = (TextView)mActivity.findViewById(R.id.manual_template_TextView01);
		RelativeLayout rlManual = (RelativeLayout)mActivity.findViewById(R.id.manual_template_RelativeLayout01);
		
		rlManual.setPadding(Math.round(DATASET_SMMI.getScreen_Display_Width()*24/360.0F), 0, Math.round(DATASET_SMMI.getScreen_Display_Width()*24/360.0F), Math.round(DATASET_SMMI.getScreen_Display_Height()*20/640.0F));
		tvDes.setPadding(0, Math.round(DATASET_SMMI.getScreen_Display_Height()*80/640.0F), 0, 0);
		
		android.widget.RelativeLayout.LayoutParams btnPassParams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		android.widget.RelativeLayout.LayoutParams btnFailParams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		btnPassParams.width = Math.round(DATASET_SMMI.getScreen_Display_Width()*142/360.0F);
		btnFailParams.width = Math.round(DATASET_SMMI.getScreen_Display_Width()*142/360.0F);
		btnPassParams.height = Math.round(DATASET_SMMI.getScreen_Display_Height()*40/640.0F);
		btnFailParams.height = Math.round(DATASET_SMMI.getScreen_Display_Height()*40/640.0F);
		btnPassParams.addRule(RelativeLayout.ALIGN_PARENT_END);//ALIGN_PARENT_END
		btnPassParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnFailParams.addRule(RelativeLayout.ALIGN_PARENT_START);//ALIGN_PARENT_START
		btnFailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnPass.setLayoutParams(btnPassParams);
		btnFail.setLayoutParams(btnFailParams);
		// Text size is given in raw pixels, for example 1920*16/640 = 48 px on a 1920-high
		// display.
		btnFail.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height()*16/640.0F);
		btnPass.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height()*16/640.0F);
		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height()*16/640.0F);
	}
}
