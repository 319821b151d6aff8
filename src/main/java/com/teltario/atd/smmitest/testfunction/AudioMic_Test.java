/*
 * Runs a manual microphone test: it reads the duration, optional shell command, audio source and
 * audio mode from the test info in the launching intent, then sets the volume, speakerphone and
 * mode for the test item. A background doMicTest thread records to a temp file for the set time,
 * plays the file back, and through a main-thread Handler shows the stage and then a pass/fail
 * dialog. The thread and the UI share mMediaRecorder, mMediaPlayer, _iTestState and mRet. Every
 * path ends in doFinishTest, which broadcasts the result once and finishes the activity.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.File;

public class AudioMic_Test extends Activity{

    private AudioMic_Test mActivity;
    private AudioManager mAudioManager;
    /**
     * Carries the test item name, input string, description and result; it is filled from the
     * intent and sent back in the result broadcast.
     */
    private OBJ_TEST_INFO mObjTestInfo;
    private Intent mIntent;
    private MediaPlayer mMediaPlayer;
    private MediaRecorder mMediaRecorder;
    private Thread mThread;

    private TextView tvDes;

    private String mTestRecordDirPath;
    /**
     * Milliseconds; used both as the recording length and as the playback wait.
     */
    private int mRecordTime;
    /**
     * Empty or unknown values make doMicTest use MediaRecorder.AudioSource.DEFAULT.
     */
    private String mTestRecordMicSource = "";
    /**
     * Only "MODE_IN_COMMUNICATION" changes the mode; any other value sets MODE_NORMAL.
     */
    private String mSetMode = "MODE_NORMAL";

    // test info
    private String mTestRecordFileName = "MicRecord_";
    /**
     * Stays -1 until the operator answers (1 pass, 0 fail); the thread checks for -1 to decide
     * whether it must stop playback and raise the dialog itself.
     */
    private int mRet = -1;
    /**
     * Guards doFinishTest so that only the first result of a run is broadcast.
     */
    private boolean bDoFinishTest = false;
    /**
     * Device model with newlines removed; matched against fixed model names to decide whether to
     * set the mic-selection system property.
     */
    private String sTmpModel = "";

    @Override
    public void onCreate(Bundle savedInstanceState){
        try{
            super.onCreate(savedInstanceState);
            mActivity = this;
            mIntent = mActivity.getIntent();

            // A failure result sent here cannot be overwritten later, because doFinishTest ignores
            // every call after the first.
            if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
                mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
                mObjTestInfo.setDescription("init SMMI fail!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            }

            // Set screen orientation
            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());

            mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);

            sTmpModel = Build.MODEL.replace("\n", "");
            Log.d(getString(R.string.app_name), "Model name -- " +sTmpModel);

            getActionBar().hide();
            setContentView(R.layout.manual_template);

            // UI initialize
            initUI();

            // parse Input
            String[] mInputToken = mObjTestInfo.getInput().split(";");
            // get duration of voice recording
            mRecordTime = Integer.parseInt(mInputToken[0]);
            // Input is "duration;command;source;mode". For example
            // "3000;0;MIC2;MODE_IN_COMMUNICATION" records for 3 s, runs no command, records with
            // VOICE_COMMUNICATION and sets the communication mode. A non-numeric duration throws,
            // and the catch block reports Fail.
            if(mInputToken.length > 1){
                Log.d(getString(R.string.app_name), "Audio MIC execute cmd -> " + mInputToken[1]);
                // "0" in the command slot means no shell command is run.
                if(!mInputToken[1].equals("0")){
                    COMMON_FUNC.getSystemOutput(mInputToken[1]);
                }

                if(mInputToken.length > 2){
                    Log.d(getString(R.string.app_name), "Audio MIC Source = " + mInputToken[2]);
                    mTestRecordMicSource = mInputToken[2];
                }

                if(mInputToken.length > 3){
                    Log.d(getString(R.string.app_name), "Audio Manager SetMode = " + mInputToken[3]);
                    mSetMode = mInputToken[3];
                }
            }


            // Recordings go into the app's private files directory; run() reports Fail if this
            // directory does not exist.
            mTestRecordDirPath = "/data/data/" + mActivity.getPackageName() + "/files/";

            // Get an instance of AudioManager
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Set STREAM_MUSIC volume to max
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);

            // Board-mic items turn the speakerphone on so that playback comes out of the speaker.
            if(mObjTestInfo.getTestItem().equals("BoardMic_Test") || mObjTestInfo.getTestItem().equals("BoardMic2_Test") || mObjTestInfo.getTestItem().equals("Phone2Pad_BoardMic_Test")){
                mAudioManager.setSpeakerphoneOn(true);
            }

            // Set AudioManager.MODE
            if(mSetMode.equals("MODE_IN_COMMUNICATION")){
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }else{
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            }

            tvDes = (TextView) mActivity.findViewById(R.id.manual_template_TextView01);
            mActivity.findViewById(R.id.manual_template_Button_pass).setVisibility(View.INVISIBLE);
            mActivity.findViewById(R.id.manual_template_Button_start).setVisibility(View.INVISIBLE);
            mActivity.findViewById(R.id.manual_template_Button_fail).setVisibility(View.INVISIBLE);
            tvDes.setText("");
            tvDes.setVisibility(View.VISIBLE);

            // A wired headset blocks the board-mic items, and the alert's OK button reports Fail.
            // A speakerphone that did not turn on is reported as Fail at once.
            if(mObjTestInfo.getTestItem().equals("BoardMic_Test") || mObjTestInfo.getTestItem().equals("BoardMic2_Test") || mObjTestInfo.getTestItem().equals("Phone2Pad_BoardMic_Test")){
                if(mAudioManager.isWiredHeadsetOn()){
                    doShowAlertMessage(getString(R.string.Speaker_Test_HeadsetFound), getString(R.string.Speaker_Test_HeadsetFound_Des));
                    return;
                }
                if(!mAudioManager.isSpeakerphoneOn()){
                    mObjTestInfo.setDescription(getString(R.string.AudioMic_Test_AudioManager_ROUTE_notSpeakerphone));
                    doFinishTest(getString(R.string.intent_extra_Fail));
                    return;
                }
            }else if(mObjTestInfo.getTestItem().equals("HeadsetMic_Test")){
                // The headset item needs a wired headset; without one the alert leads to Fail.
                if(!mAudioManager.isWiredHeadsetOn()){
                    doShowAlertMessage(getString(R.string.Headset_Test_NoHeadsetFound), getString(R.string.Headset_Test_NoHeadsetFound_Des));
                    return;
                }
            }

            // Blocks the UI thread for 1 s after the routing changes before recording starts.
            Thread.sleep(1000);
            mThread = new doMicTest(mTestRecordMicSource);
            mThread.start();
        }catch(Exception e){
            mObjTestInfo.setDescription(e.toString());
            Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
            doFinishTest(getString(R.string.intent_extra_Fail));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns off the exit animation.
        mActivity.overridePendingTransition(0, 0);
    }

    /**
     * The mode is always restored to normal here. The Fail call only takes effect when no result
     * was sent yet, so leaving the test unfinished counts as a failure.
     */
    @Override
    protected void onDestroy(){
        // Set AudioManager.MODE
        if(mAudioManager != null){
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        Log.d(getString(R.string.app_name), "Audio Manager SetMode = MODE_NORMAL");

        // Sets the mic-selection property back to 0 for the listed models, undoing the value 2
        // that run() sets for the "MIC2" source.
        if(mObjTestInfo.getTestItem().equals("BoardMic2_Test") && ( sTmpModel.contains("ASUS_Z01BD") || sTmpModel.contains("ZC551KL") || sTmpModel.contains("ASUS_Z01BDA") || sTmpModel.contains("ASUS_Z01BDB") || sTmpModel.contains("ASUS_Z01BC") )){
            COMMON_FUNC.execShellCmd("setprop persist.asus.mic.selected 0");
            Log.d(getString(R.string.app_name), "Check_Audio_Select =  "+COMMON_FUNC.getSystemOutput("getprop persist.asus.mic.selected").trim()+", onDestroy");
        }

        Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
        doFinishTest(getString(R.string.intent_extra_Fail));
        super.onDestroy();
    }

    /**
     * Deletes files whose name, from the first dot onward, equals ".amr" in any case.
     * "MicRecord_123.amr" is deleted, but "a.b.amr" has the suffix ".b.amr" and is kept.
     */
    private void doDeleteRecordFile(){
        File record_dir = new File(mTestRecordDirPath);
        File[] file = record_dir.listFiles();
        String fileS = "";
        if(file != null){
            for(int i=0; i<file.length; i++){
                if(file[i].getName().indexOf(".")>=0){
                    fileS = file[i].getName().substring(file[i].getName().indexOf("."));
                    if(fileS.toLowerCase().equals(".amr")){
                        file[i].delete();
                    }
                }
            }
        }
    }

    /**
     * The dialog can't be cancelled, so one of its two buttons must decide the result. Setting
     * mRet before finishing tells a still-sleeping thread to skip its own stop and dialog step.
     */
    private void showPassFailDialog(String title, String Message){
        Log.d(getString(R.string.app_name), "showPassFailDialog");
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(Message)
        .setCancelable(false)
        .setPositiveButton(getString(R.string.Test_PASS), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(
                    DialogInterface dialog,
                    int whichButton) {
                mRet = 1;
                Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
                doFinishTest(getString(R.string.intent_extra_Pass));
            }
        })
        .setNegativeButton(getString(R.string.Test_FAIL), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(
                    DialogInterface dialog,
                    int whichButton) {
                // Test Fail
                mRet = 0;
                mObjTestInfo.setDescription("Fail button is pressed!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            }
        }).show();
    }

    /**
     * Used for failed headset preconditions; its only button reports Fail.
     */
    private void doShowAlertMessage(String Title, String Msg) {
        new AlertDialog.Builder(AudioMic_Test.this)
        .setTitle(Title)
        .setMessage(Msg)
        .setCancelable(false)
        .setNeutralButton(getString(R.string.layout_ok),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(
                    DialogInterface dialoginterface,
                    int i) {

                doFinishTest(getString(R.string.intent_extra_Fail));
            }
        })
        .setCancelable(false)
        .show();
    }

    /**
     * The first call stores the result, builds the intent through COMMON_FUNC, broadcasts it and
     * finishes the activity; later calls do nothing.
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

    /**
     * Returns true for every key, so neither Back nor any other key reaches default handling
     * during the test.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable Back_Key
        return true;
    }

    /**
     * Scales padding and text size from a 360x640 reference. A 1080-wide screen gets side padding
     * of round(1080*24/360) = 72 px. A 1920-high screen gets bottom padding of 60 px and a text
     * size of 54 px.
     */
    private void initUI(){
        // This local shadows the tvDes field, which onCreate assigns later.
        TextView tvDes = (TextView)mActivity.findViewById(R.id.manual_template_TextView01);

        RelativeLayout RL_Manual = (RelativeLayout)mActivity.findViewById(R.id.manual_template_RelativeLayout01);
        RL_Manual.setPadding(Math.round((DATASET_SMMI.getScreen_Display_Width() * 24) / 360.0F), 0, Math.round((DATASET_SMMI.getScreen_Display_Width() * 24) / 360.0F), Math.round((DATASET_SMMI.getScreen_Display_Height() * 20) / 640.0F));

        LayoutParams params_tvDes = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params_tvDes.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params_tvDes.addRule(RelativeLayout.CENTER_VERTICAL);
        tvDes.setLayoutParams(params_tvDes);
        tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, (DATASET_SMMI.getScreen_Display_Height() * 18) / 640.0F);
    }

    /**
     * Runs the fixed sequence: clean up, create file, record, release, play, wait, then stop and
     * prompt. The Handler field is created when the thread object is built in onCreate, so
     * handleMessage runs on the main thread and may touch views.
     */
    class doMicTest extends Thread {

        /**
         * 0 before recording, 1 while recording, 2 once playback has started.
         */
        int _iTestState;
        public doMicTest(String micSource){
            mMicSource = micSource;
        }

        public String mMicSource = "";

        /**
         * Picks the text from the state and from which media object is still set. After playback
         * is released the state is still 2, but mMediaPlayer is null, so the last message reaches
         * the else branch and shows the dialog.
         */
        Handler mHandler = new Handler(){

            public void handleMessage(Message msg){
                super.handleMessage(msg);

                if (_iTestState == 1 && mMediaRecorder != null) {
                    tvDes.setText(getString(R.string.AudioMic_Test_recording));
                }else if (_iTestState == 2 && mMediaPlayer != null) {
                    tvDes.setText(getString(R.string.Test_playing));
                }else{
                    showPassFailDialog(getString(R.string.Test_TestFinished), getString(R.string.Test_TestFinished_Des));
                    tvDes.setVisibility(View.INVISIBLE);
                }

            }

        };

        @Override
        public void run() {
            try{
                _iTestState = 0;

                // Get exist temporary parent directory
                File myRecAudioDir = new File(mTestRecordDirPath);

                // Without the directory there is nowhere to record, so the test ends as Fail.
                if (!myRecAudioDir.exists()) {
                    mObjTestInfo.setDescription("myRecAudioDir does not exist!");
                    Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                    doFinishTest(getString(R.string.intent_extra_Fail));
                }else{
                    // Clears earlier .amr recordings before a new temp file is created, so old
                    // files do not pile up between runs.
                    doDeleteRecordFile();

                    // Use File.createTempFile to create a temp file
                    File myRecAudioFile = File.createTempFile(
                            mTestRecordFileName,
                            ".amr",
                            myRecAudioDir);

                    Thread.sleep(250);

                    // Gives every user read and write access to the new file before the recorder
                    // and player open it; waitFor keeps the recorder from starting before chmod
                    // finishes.
                    Process process = Runtime.getRuntime().exec("chmod 777 " + myRecAudioFile);
                    process.waitFor();

                    // Use MediaRecorder to access MIC
                    mMediaRecorder = new MediaRecorder();

                    // Set audio source from MIC
                    if(mMicSource.equals("MIC")){
                        // "MIC" maps to MIC, "MIC2" to VOICE_COMMUNICATION, and anything else,
                        // including "", to DEFAULT. mMicSource is renamed to match for the log
                        // line.
                        mMediaRecorder.setAudioSource(
                                MediaRecorder.AudioSource.MIC);
                    }else if(mMicSource.equals("MIC2")){
                        mMediaRecorder.setAudioSource(
                                MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                        mMicSource = "VOICE_COMMUNICATION";
                        // On the listed models, "MIC2" also sets the mic-selection property to 2
                        // and logs it as read back in two ways.
                        if(sTmpModel.contains("ASUS_Z01BD") || sTmpModel.contains("ZC551KL") || sTmpModel.contains("ASUS_Z01BDA") || sTmpModel.contains("ASUS_Z01BDB") || sTmpModel.contains("ASUS_Z01BC")){
                            COMMON_FUNC.execShellCmd("setprop persist.asus.mic.selected 2");
                            String sProp = COMMON_FUNC.execShellCmd("getprop persist.asus.mic.selected");
                            Log.d(getString(R.string.app_name),  "Check_Audio_Select (getSystemOutput)=  "+COMMON_FUNC.getSystemOutput("getprop persist.asus.mic.selected").trim());
                            Log.d(getString(R.string.app_name),  "Check_Audio_Select (sProp)=  "+sProp);
                        }
                    }else{
                        mMediaRecorder.setAudioSource(
                                MediaRecorder.AudioSource.DEFAULT);
                        mMicSource = "DEFAULT";
                    }
                    Log.d(getString(R.string.app_name), "SetAudioSource = " + mMicSource);

                    // Set output file format
                    mMediaRecorder.setOutputFormat(
                            MediaRecorder.OutputFormat.DEFAULT);

                    // Set output file encoder
                    mMediaRecorder.setAudioEncoder(
                            MediaRecorder.AudioEncoder.DEFAULT);

                    // Set output file
                    String tmpPath = myRecAudioFile.getAbsolutePath();
                    // MediaRecorder needs source, format, encoder and output file set in this
                    // order before prepare and start; a different order throws, and the catch
                    // reports Fail.
                    mMediaRecorder.setOutputFile(tmpPath);

                    // Prepare for recording
                    mMediaRecorder.prepare();
                    // Record
                    mMediaRecorder.start();

                    //Update UI status
                    _iTestState = 1;
                    // The Handler reads _iTestState when it handles the message, which shows the
                    // recording text.
                    mHandler.sendMessage(mHandler.obtainMessage());

                    // The recording length is exactly mRecordTime milliseconds.
                    Thread.sleep(mRecordTime);

                    // Stop Recording
                    mMediaRecorder.stop();
                    // Release the resources
                    mMediaRecorder.release();
                    // Setting the field to null tells the Handler the recording stage is over.
                    mMediaRecorder = null;

                    Thread.sleep(250);

                    // Playback the recording file
                    mMediaPlayer = new MediaPlayer();
                    // create returns a player already prepared from the file. If it returns null,
                    // the start call throws and the catch block reports Fail.
                    mMediaPlayer = MediaPlayer.create(AudioMic_Test.this, Uri.fromFile(myRecAudioFile));
                    if(mMediaPlayer != null){
                    }
                    mMediaPlayer.start();

                    //Update UI status
                    _iTestState = 2;
                    mHandler.sendMessage(mHandler.obtainMessage());

                    // The wait for playback equals the recording time, so the whole clip can play
                    // before it is stopped.
                    Thread.sleep(mRecordTime);

                    // Runs only if the operator has not answered yet. Playback is stopped and
                    // released, and the message then shows the pass/fail dialog.
                    if (mRet == -1){
                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;

                        //Update UI status
                        mHandler.sendMessage(mHandler.obtainMessage());
                    }
                }
            }catch (Exception e) {
                // Any recording or playback error becomes the description and ends the test as
                // Fail.
                e.printStackTrace();
                mObjTestInfo.setDescription(e.toString());
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            }
        }
    }
}
