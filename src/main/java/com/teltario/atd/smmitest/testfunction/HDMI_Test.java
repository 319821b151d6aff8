/*
 * Runs a manual HDMI output check that plays a bundled video while an HDMI display is connected
 * and lets the operator judge the result. onCreate validates the SMMI dataset, parses the Intent
 * and confirms the private hdmi.mp4 file exists. It then reads the HDMI switch state from sysfs;
 * if connected it swaps to the surface layout and starts doPlayVideo, otherwise an alert fails the
 * test. doPlayVideo builds the MediaPlayer when the surface is created and starts playback once
 * the size and prepared flags are both set. Completion opens a Pass/Fail dialog, the options menu
 * offers the same choice, and every outcome goes through doFinishTest, which sends one result
 * broadcast and finishes.
 */
package com.teltario.atd.smmitest.testfunction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.File;

public class HDMI_Test extends Activity{

	/**
	 * Log tag used by the player and surface callbacks; the other log lines use the app_name
	 * string.
	 */
	private static final String TAG = "SMMI_Test_HDMI";

	private HDMI_Test mActivity;
	
	protected Intent mIntent;
	private OBJ_TEST_INFO mObjTestInfo;
	private Thread mThread;
	
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder mholder;
	
	/**
	 * Dimensions reported by onVideoSizeChanged; startVideoPlayback sizes the surface with them.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Playback starts only once both of these flags are true; doCleanUp resets them together with
	 * the dimensions.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	
	/**
	 * Absolute path inside the app's private files directory; mFileName is the name that
	 * checkPrivateFileExist looks for, so the two must name the same file.
	 */
	private String mPath = "/data/data/com.teltario.atd.smmitest/files/hdmi.mp4";
	private String mFileName = "hdmi.mp4";
	
	private boolean bDoFinishTest = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			
			mActivity = this;
			
			mIntent = mActivity.getIntent();
			
			if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
			
			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
			
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			
			getActionBar().hide();
			
			if(!COMMON_FUNC.checkPrivateFileExist(mActivity, mFileName)){
				mObjTestInfo.setDescription("cannot find hdmi.mp4!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}else{
				// The output of the chmod shell command is ignored, so a failure here is not
				// detected.
				COMMON_FUNC.getSystemOutput("chmod 777 " + mPath);
			
				setContentView(R.layout.manual_template);//set layout
				initUI();//set size,margin depend on different resolution device screen
				
				// The template's own buttons are hidden; the verdict comes from the options menu
				// or the dialogs instead.
				mActivity.findViewById(R.id.manual_template_Button_pass).setVisibility(View.INVISIBLE);
				mActivity.findViewById(R.id.manual_template_Button_fail).setVisibility(View.INVISIBLE);
				mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.INVISIBLE);
				
				// The switch state is read as text, and any "1" in the output counts as a
				// connected display.
				if(COMMON_FUNC.getSystemOutput("cat /sys/class/switch/hdmi/state").contains("1")){
			    		// Replaces the manual template, so the initUI sizing only stays visible on
			    		// the paths that show an alert.
			    		setContentView(R.layout.surface_template);
	
					mPreview = (SurfaceView) findViewById(R.id.surface_template_SurfaceView);
					mholder = mPreview.getHolder();	
		
					File file = new File(mPath);
					// A second existence check on the absolute path with java.io.File before
					// playback begins.
					if(file.exists()){
						Log.d(getString(R.string.app_name), "hdmi.mp4 exist");
						mThread = new doPlayVideo();
						mThread.start();
					}else{
						Log.d(getString(R.string.app_name), "hdmi.mp4 not exist");
						doShowAlertMessage(getString(R.string.HDMI_Test_No_Res_Found), getString(R.string.HDMI_Test_insert_MicroSDwithHDMI));
					}
				}else{
					doShowAlertMessage(getString(R.string.HDMI_Test_NoHDMIDeviceFound), getString(R.string.HDMI_Test_NoHDMIDeviceFound_Des));
				}
			}
		}catch(Exception e){
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Frees the player and resets the size and ready flags; then a Fail is reported unless a
		// result was already sent.
		releaseMediaPlayer();
	 	doCleanUp();

		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		doFinishTest(getString(R.string.intent_extra_Fail));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Setting mMediaPlayer to null lets the later release in onDestroy skip a player that is
		// already freed.
		releaseMediaPlayer();
		overridePendingTransition(0, 0);
	}
	
	private void releaseMediaPlayer(){
		if(mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	private void doCleanUp(){
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}
	
	/**
	 * Non-cancelable alert whose only button reports Fail, so dismissing it always ends the test
	 * as failed.
	 */
	private void doShowAlertMessage(String Title, String Msg){
		new AlertDialog.Builder(this)
			.setTitle(Title)
			.setMessage(Msg)
			.setCancelable(false)
			.setNeutralButton(getString(R.string.layout_ok), new DialogInterface.OnClickListener() {
						
				@Override
				public void onClick(DialogInterface dialoginterface, int i) {
					doFinishTest(getString(R.string.intent_extra_Fail));
				}
			})
			.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the values the switch in onOptionsItemSelected maps to Pass and
		// Fail.
		menu.add(1, 0, 0, getString(R.string.Test_PASS));
		menu.add(1, 1, 1, getString(R.string.Test_FAIL));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		switch(item.getItemId()){
			case 0:
				Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
				doFinishTest(getString(R.string.intent_extra_Pass));
				break;
			case 1:
				mObjTestInfo.setDescription("Fail button is pressed!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				break;
			default:
				break;
		}
		
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the Menu key reaches super, so the Pass/Fail options menu can open; every other
		// key, Back included, is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return super.onKeyDown(keyCode, event);
		else
			return true;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showPassFailDialog(String title, String Msg){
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
				}).setNegativeButton(getString(R.string.Test_FAIL), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mObjTestInfo.setDescription("Fail button is pressed!");
						Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
						doFinishTest(getString(R.string.intent_extra_Fail));
					}
				}).show();
	}
	
	/**
	 * Reports at once on the caller's thread; the guard means only the first result is broadcast
	 * and later calls, such as the one in onDestroy, do nothing.
	 */
	private void doFinishTest(String result){
		if(!bDoFinishTest){
			bDoFinishTest = true;
			
			mObjTestInfo.setResult(result);
			
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);		
			mActivity.sendBroadcast(intent);
			mActivity.finish();
		}
	}
	
	private void initUI(){
		TextView tvDes = (TextView)mActivity.findViewById(R.id.manual_template_TextView01);
		RelativeLayout rlManual = (RelativeLayout)mActivity.findViewById(R.id.manual_template_RelativeLayout01);
		
		// Side padding of 24 px per 360 px of width and bottom padding of 20 px per 640 px of
		// height: a 720x1280 display gets 48 px sides and 40 px bottom.
		rlManual.setPadding(Math.round((float)24*(float)DATASET_SMMI.getScreen_Display_Width()/(float)360), 0, Math.round((float)24*(float)DATASET_SMMI.getScreen_Display_Width()/(float)360), Math.round((float)20*(float)DATASET_SMMI.getScreen_Display_Height()/(float)640));
		tvDes.setPadding(0, Math.round((float)80*(float)DATASET_SMMI.getScreen_Display_Height()/(float)640), 0, 0);
		tvDes.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, (float)18*(float)DATASET_SMMI.getScreen_Display_Height()/(float)640);
	}
	
	/**
	 * Thread whose run only registers the surface callback and sets the surface type; the player
	 * is built and driven from the surface and MediaPlayer callbacks, not from this thread.
	 */
	private class doPlayVideo extends Thread implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback{	
		
		/**
		 * Created when doPlayVideo is constructed in onCreate, so it is bound to that thread's
		 * looper; the empty message sent from playVideo shows the "playing" toast there.
		 */
		Handler mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Toast.makeText(mActivity, getString(R.string.Test_playing), Toast.LENGTH_LONG).show();
			}
			
		};
		
		@Override
		public void run() {
			mholder.addCallback(this);
			mholder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		private void startVideoPlayback() {
			Log.v(TAG, "startVideoPlayback");
			// Sizes the surface buffer to the video's reported width and height before playback
			// starts.
			mholder.setFixedSize(mVideoWidth, mVideoHeight);
			mMediaPlayer.start();
		}

		private void playVideo() {
			
			// Clears the size and ready flags before a new player is built, so values from an
			// earlier player cannot start playback early.
			doCleanUp();
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(mPath);
				mMediaPlayer.setDisplay(mholder);				
				// prepare() blocks until the player is ready; the listeners are attached after it
				// returns.
				mMediaPlayer.prepare();
				mMediaPlayer.setOnBufferingUpdateListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnVideoSizeChangedListener(this);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mHandler.sendMessage(mHandler.obtainMessage());
			} catch (Exception e) {
				mObjTestInfo.setDescription(e.toString());
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.d(TAG, "surfaceChanged called");	
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "surfaceCreated called");
			playVideo();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d(TAG, "surfaceDestroyed called");
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Log.v(TAG, "onVideoSizeChanged called");
			// Zero dimensions are ignored and leave the flags unchanged, so playback keeps waiting
			// for a valid size.
			if (width == 0 || height == 0) {
				Log.e(TAG, "invalid video width(" + width + ") or height("
						+ height + ")");
				return;
			}

			mIsVideoSizeKnown = true;
			mVideoWidth = width;
			mVideoHeight = height;
			
			// Whichever of the size and prepared callbacks arrives second finds both flags set and
			// starts playback.
			if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
				startVideoPlayback();
			}
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "onPrepared called");
			mIsVideoReadyToBePlayed = true;
			
			if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
				startVideoPlayback();
			}
		}
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "onCompletion called");
			// The end of playback does not decide the result; the operator chooses Pass or Fail in
			// the dialog.
			showPassFailDialog(getString(R.string.Test_TestFinished), getString(R.string.Test_TestFinished_Des));
		}
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.d(TAG, "onBufferingUpdate percent:" + percent);
		}
			
	}
}
