/*
 * Runs one audio factory test item, named in the launching intent: it routes sound to the speaker,
 * earpiece or headset, plays a clip and asks the operator to judge it, then broadcasts the result.
 * onCreate checks the dataset and sets the routing for the item, or shows a blocking alert and
 * returns; otherwise it raises music volume to maximum and starts the doPlayWav thread. That
 * thread plays the clip and polls it, then posts to handlers that show status text and a pass/fail
 * dialog on the main thread. Every exit goes through doFinishTest, which the bDoFinishTest flag
 * lets run only once; it restores the routing, broadcasts and finishes.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

public class AudioPlay_Test extends Activity {

	// Variable
	private AudioPlay_Test mActivity;
	private Intent mIntent;
	private OBJ_TEST_INFO mObjTestInfo;
	private AudioManager mAudioManager;
	private boolean hasChangedState = false;
	private TextView txtDes;
	/**
	 * Set on the first doFinishTest call so that later calls from dialogs, the thread or onDestroy
	 * do nothing.
	 */
	private boolean bDoFinishTest = false;
	private Thread mThread;

    private MediaPlayer mMediaPlayer;
    /**
     * Written by onPause and onResume on the main thread and read by the playback thread; true
     * ends the polling loop early.
     */
    private boolean isPause = false;

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views; the playback thread posts here right after the clip starts.
	 */
	private Handler mPlayingHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Undoes the INVISIBLE set in onCreate.
            txtDes.setVisibility(View.VISIBLE);
            txtDes.setText(getString(R.string.Test_playing));
        }
	};

     @Override
	 public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			mActivity=this;

			/** Get Intent */
			mIntent=mActivity.getIntent();

			/** CHECK DATASET_SMMI IS EXITS */
			if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
				// Parsed here so the failure description can be stored before the result is sent;
				// it is parsed again below for the normal path.
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				// Print error messages to the user
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());

				doFinishTest(getString(R.string.intent_extra_Fail));
			}

			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());

			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);

			/** Hide action bar **/
			 getActionBar().hide();

			/** Layout */
			setContentView(R.layout.manual_template);

			// Must follow setContentView, since initUI looks up views in the inflated layout.
			initUI();

			/** Get TextView View */
			txtDes = (TextView) mActivity.findViewById(R.id.manual_template_TextView01);

			// Every button and the text start hidden; the result is chosen later through dialogs,
			// and the text reappears when playback starts.
			mActivity.findViewById(R.id.manual_template_Button_pass).setVisibility(View.INVISIBLE);
			mActivity.findViewById(R.id.manual_template_TextView01).setVisibility(View.INVISIBLE);
			mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.INVISIBLE);
			mActivity.findViewById(R.id.manual_template_Button_fail).setVisibility(View.INVISIBLE);

			Log.d(getString(R.string.app_name), "TestItemName:" + mObjTestInfo.getTestItem());

			mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

			// The three speaker items share one path: force speaker routing, then refuse to run if
			// a wired headset is plugged in.
			if(mObjTestInfo.getTestItem().equals("Speaker_Test") || mObjTestInfo.getTestItem().equals("Speaker_L_Test") || mObjTestInfo.getTestItem().equals("Speaker_R_Test")) {
				mAudioManager.setRouting(AudioManager.MODE_NORMAL,
		                AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL);

				mAudioManager.setSpeakerphoneOn(true);

				// If the headset is plugged in the speaker item would fail, so show an alert dialog
				if((mAudioManager.isWiredHeadsetOn()))
				{
					Log.d(getString(R.string.app_name), "onCreate(): mAudioManager.isWiredHeadsetOn() = true");
					// show Alert dialog to prompt user to unplug the headset
					doShowAlertMessage(getString(R.string.Speaker_Test_HeadsetFound) , getString(R.string.Speaker_Test_HeadsetFound_Des));
					// Returning here skips the volume change and the playback thread; the test
					// ends only when the operator presses OK, which reports fail.
					return;
				}
			} else if(mObjTestInfo.getTestItem().equals("Receiver_Test")) {
				// Earpiece routing is checked right away, and a mismatch fails the test before
				// anything is played.
				mAudioManager.setRouting(AudioManager.MODE_NORMAL,
	                AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);

				/** Check AudioManager route is ROUTE_EARPIECE */
				if(mAudioManager.getRouting(AudioManager.MODE_NORMAL)
						!= AudioManager.ROUTE_EARPIECE)
				{
					mObjTestInfo.setDescription(getString(R.string.AudioPlay_Test_AudioManager_ROUTE_notROUTEEARPIECE));
					doFinishTest(getString(R.string.intent_extra_Fail));
				}
			}else if(mObjTestInfo.getTestItem().equals("Receiver1_Test")) {

				/** receiver1 test **/
                if(mAudioManager.isWiredHeadsetOn())
				{
					Log.d(getString(R.string.app_name), "onCreate(): mAudioManager.isWiredHeadsetOn() = true");
					// show Alert dialog to prompt user to unplug the headset
					doShowAlertMessage(getString(R.string.Speaker_Test_HeadsetFound) , getString(R.string.Speaker_Test_HeadsetFound_Des));
					return;
				}
                else
                {
                    // Communication mode with speakerphone off sends audio to the earpiece;
                    // doFinishTest sets normal mode and speakerphone on again.
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    mAudioManager.setSpeakerphoneOn(false); //Turn off Speaker Phone to force audio routing

                    Log.d(getString(R.string.app_name), "Set receiver path");
                }
			}else if(mObjTestInfo.getTestItem().equals("Receiver2_Test")) {

				/** receiver2 test **/
                if(mAudioManager.isWiredHeadsetOn())
				{
					Log.d(getString(R.string.app_name), "onCreate(): mAudioManager.isWiredHeadsetOn() = true");
					// show Alert dialog to prompt user to unplug the headset
					doShowAlertMessage(getString(R.string.Speaker_Test_HeadsetFound) , getString(R.string.Speaker_Test_HeadsetFound_Des));
					return;
				}
                else
                {
					// Forces media output to the wired accessory path; doFinishTest resets it to
					// FORCE_NONE.
					AudioSystem.setForceUse(AudioSystem.FOR_MEDIA,AudioSystem.FORCE_WIRED_ACCESSORY); //force media output routing

					Log.d(getString(R.string.app_name), "Set receiver path");
                }
			} else if(mObjTestInfo.getTestItem().equals("Headset_Test") || mObjTestInfo.getTestItem().equals("Dock_Headset_Test")) {
				// Check current audio output device is Headset
				if(!mAudioManager.isWiredHeadsetOn())
				{
					// Notify user to plug in Headset
					Log.d(getString(R.string.app_name), "onCreate(): mAudioManager.isWiredHeadsetOn() = false");

					// Headset items need a headset present; without one the same alert path ends
					// the test as fail.
					doShowAlertMessage(getString(R.string.Headset_Test_NoHeadsetFound) , getString(R.string.Headset_Test_NoHeadsetFound_Des));
					return;
				}
			}

			// Set Streaming volume (Media is 100%)
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC
					, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
					, AudioManager.FLAG_PLAY_SOUND);

			// Started last, after routing and the maximum music volume are set, so that the wait
			// and polling stay off the main thread.
			mThread = new doPlayWav();
			mThread.start();

		}catch(Exception e){
			// Any exception during setup fails the test, with the exception text as its
			// description.
			mObjTestInfo.setDescription(e.toString());
			// Print error messages to the user
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

     @Override
     public void onPause()
     {
     	super.onPause();
     	// Pausing makes the playback loop stop the clip, and the finished-test dialog follows.
     	isPause = true;
     	overridePendingTransition(0, 0);
     }

 	@Override
	protected void onDestroy() {
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		// Reports fail if the activity is destroyed before a result was sent; after a pass the
		// flag makes this a no-op, so the pass stands.
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
    }

    /**
     * Each instance plays one clip and then hands control back to the main thread through
     * mHandler.
     */
    class doPlayWav extends Thread  {
		public void run()
		{
			try {
				// The one-second delay lets routing settle; the headset state is then checked
				// again, so a headset pulled or plugged in meanwhile fails the item.
				Thread.sleep(1000);
				// Because && binds tighter than ||, this reads as (Headset_Test and no headset) or
				// (Dock_Headset_Test and no headset).
				if(mObjTestInfo.getTestItem().equals("Headset_Test") && !mAudioManager.isWiredHeadsetOn() ||
						mObjTestInfo.getTestItem().equals("Dock_Headset_Test") && !mAudioManager.isWiredHeadsetOn())
				{
					mObjTestInfo.setDescription("The AudioManager ROUTE is not WiredHeadset!");
					// Print error messages to the user
					Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());

					doFinishTest(getString(R.string.intent_extra_Fail));

					Log.e(getString(R.string.app_name), "TestItem is Headset_Test && mAudioManager.isWiredHeadsetOn()=false");
				}
				else
				{
					// Unlike the checks in onCreate, the item names here are compared ignoring
					// case.
					if( (mObjTestInfo.getTestItem().equalsIgnoreCase("Speaker_Test") || mObjTestInfo.getTestItem().equalsIgnoreCase("Speaker_L_Test") || mObjTestInfo.getTestItem().equalsIgnoreCase("Speaker_R_Test")
									)
							&& mAudioManager.isWiredHeadsetOn())
					{
						mObjTestInfo.setDescription("The AudioManager ROUTE is WiredHeadset!");
						// Print error messages to the user
						Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());

						doFinishTest(getString(R.string.intent_extra_Fail));

						Log.e(getString(R.string.app_name), "TestItem is Speaker_Test && mAudioManager.isWiredHeadsetOn()=true");
					}
					else
				    {
						mMediaPlayer = new MediaPlayer();

		                // The two receiver items play one clip and every other item plays the
		                // other.
		                if(mObjTestInfo.getTestItem().equals("Receiver1_Test") || mObjTestInfo.getTestItem().equals("Receiver2_Test")) {
		                	mMediaPlayer = MediaPlayer.create(AudioPlay_Test.this, R.raw.play123ktest);
		                }
		                else
		                {
		                	mMediaPlayer = MediaPlayer.create(AudioPlay_Test.this, R.raw.heyasus2);
		                }

					    if (mMediaPlayer != null) {
						}

						mMediaPlayer.start();

						mPlayingHandler.sendMessage(mPlayingHandler.obtainMessage());

						// Checks every 200 ms until the clip ends or the activity pauses; a clip
						// of about 3 s gives roughly 15 checks.
						while (mMediaPlayer.isPlaying())
						{
                            if(isPause)
									break;
							Log.d(getString(R.string.app_name), "MediaPlayer.isPlaying()");
	                        SystemClock.sleep(200);
						}

						// The player is stopped and released whether it ended or was cut short,
						// then cleared.
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;

						// Posts to the main thread, which hides the status text and asks the
						// operator for a verdict.
						mHandler.sendMessage(mHandler.obtainMessage());
				    }
				}

			} catch (Exception e) {
				// Failures while playing, such as the player calls throwing, end the test as fail
				// without a dialog.
				mObjTestInfo.setDescription(e.toString());
				// Print error messages to the user
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				// There is no need show alter dialog, Finish Test
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
		}

        /**
         * Created when doPlayWav is built in onCreate on the main thread, so its messages run on
         * the main looper.
         */
        Handler mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                txtDes.setVisibility(View.INVISIBLE);
                showPassFailDialog(getString(R.string.Test_TestFinished), getString(R.string.Test_TestFinished_Des));
            }
        };
	}

	/**
	 * The dialog can't be cancelled, so pressing OK, which always reports fail, is the only way
	 * out.
	 */
	private void doShowAlertMessage(String title, String Msg) {
		new AlertDialog.Builder(AudioPlay_Test.this)
		.setTitle(title)
		.setMessage(Msg)
		.setCancelable(false)
		.setNeutralButton(getString(R.string.layout_ok),
    	new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					doFinishTest(getString(R.string.intent_extra_Fail));
					hasChangedState = true;
				}})
		.setCancelable(false)
		.show();
	}

	// Show pass/fail dialog
	private void showPassFailDialog(String title, String Msg)
	{
		Log.d(getString(R.string.app_name), "showPassFailDialog");
		// Cannot be dismissed without a choice: PASS sends the pass result, and FAIL records a
		// description and sends fail.
		new AlertDialog.Builder(AudioPlay_Test.this)
		.setTitle(title)
		.setMessage(Msg)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.Test_PASS),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
					doFinishTest(getString(R.string.intent_extra_Pass));
				}
			})
		.setNegativeButton(getString(R.string.Test_FAIL),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mObjTestInfo.setDescription("Fail button is pressed!");
					// Print error messages to the user
					Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
					// There is no need show alter dialog, Finish Test
					doFinishTest(getString(R.string.intent_extra_Fail));
				}
			})
		.show();
	}

	private void doFinishTest(String result)
	{
		// Receiver1_Test and Receiver2_Test change global audio state in onCreate, so it is
		// restored here before the result broadcast, on every exit path. A dataset failure ends
		// before the audio manager is fetched, with nothing to restore.
		if (!bDoFinishTest) {
			// Set before any audio reset or broadcast, so that a call from onDestroy, caused by
			// finish() below, does nothing.
			bDoFinishTest = true;

			/** reset AudioManager route */

			if(mObjTestInfo.getTestItem().equals("Receiver1_Test") && mAudioManager != null) {

	                mAudioManager.setMode(AudioManager.MODE_NORMAL); //Reset the audio mode to default value
		        mAudioManager.setSpeakerphoneOn(true); //Turn on Speaker Phone

		        Log.d(getString(R.string.app_name), "Reset receiver path");
	        }else if(mObjTestInfo.getTestItem().equals("Receiver2_Test") ) {

                		AudioSystem.setForceUse(AudioSystem.FOR_MEDIA,AudioSystem.FORCE_NONE); //Reset FORCE_NONE
                		Log.d(getString(R.string.app_name), "Set receiver path");
            }

			// The result string is stored in the test info, turned back into an intent and
			// broadcast before the activity closes.
			mObjTestInfo.setResult(result);
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);

			mActivity.sendBroadcast(intent);

			mActivity.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes every key, including back, so the test ends only through its dialogs or an
		// error.
		return true;
	}

	/**
	 * Scales padding and text size from a 360 by 640 reference screen; at 720 by 1280, the side
	 * padding is 720*24/360 = 48 px, the bottom padding 1280*20/640 = 40 px and the text
	 * 1280*18/640 = 36 px.
	 */
	private void initUI()
	{
		TextView tvDes = (TextView) findViewById(R.id.manual_template_TextView01);
		RelativeLayout rlManual = (RelativeLayout)findViewById(R.id.manual_template_RelativeLayout01);

		/** Set RelativeLayout Padding **/
		rlManual.setPadding(
				Math.round((DATASET_SMMI.getScreen_Display_Width() * 24 / 360.0F)),
				0,
				Math.round((DATASET_SMMI.getScreen_Display_Width() * 24 / 360.0F)),
				Math.round((DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F)));


		/** Set TextView layout */
		RelativeLayout.LayoutParams params_tvDes =  new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Centres the description text both ways within the padded layout.
		params_tvDes.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params_tvDes.addRule(RelativeLayout.CENTER_VERTICAL);

		tvDes.setLayoutParams(params_tvDes);

		/** Set txtDescription text Size */
		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, (DATASET_SMMI.getScreen_Display_Height() * 18 / 640.0F));
	}

}
