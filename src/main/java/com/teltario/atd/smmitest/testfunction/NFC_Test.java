/*
 * Runs a single NFC self-test inside an Activity and reports the outcome once, by broadcast,
 * through doFinishTest. The test item name carried by the launch intent picks the mode. In reader
 * or card mode a worker thread asks a Handler every 500 ms to run an external nfctest command
 * until its output contains "Pass". In tag-reader mode, foreground dispatch delivers a discovered
 * tag to onNewIntent, which passes the test. The Fail button, errors and onDestroy send Fail
 * through the same one-shot guard, and the layout is scaled from screen sizes held in
 * DATASET_SMMI.
 */
package com.teltario.atd.smmitest.testfunction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.CheckItem;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

@SuppressLint("NewApi")
public class NFC_Test extends Activity implements OnClickListener
{
    NFC_Test mActivity;
    protected Intent mIntent;

    /**
     * Loop flag read by the polling thread and by the Handler; clearing it stops both, and
     * doFinishTest clears it.
     */
    boolean mTesting = false;

    /**
     * The four result rows, in layout order; row 0 is the only one shown and serves as the status
     * line.
     */
    private LinkedList<CheckItem> itemPool = new LinkedList<CheckItem>();
    private TextView mTextView;
    private int mTestStep;
    /**
     * Only the length of this array is used, as an upper bound on mTestStep in the Handler.
     */
    private String[] mTestStepSpec = {"Pass", "False"};

    /**
     * Argument vector for the test command, chosen in onCreate from the test item name.
     */
    public String[] mNFCTestCmdAry;
    public String mNFCTestCmd;
    public String[] mNFCResetCmdAry;
    public String mNFCResetCmd;

    private NfcAdapter mAdapter;
    private OBJ_TEST_INFO mObjTestInfo;

    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;

    /**
     * One-shot guard, so that only the first reported result is broadcast and finish is requested
     * only once.
     */
    private boolean bDoFinishTest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            mActivity = NFC_Test.this;
            mIntent = mActivity.getIntent();

            // The test item name read here selects the command pair and the test mode below.
            mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);

            if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
                mObjTestInfo.setDescription("init SMMI fail!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            }

            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
            
            this.getActionBar().hide();
            this.setContentView(R.layout.halfauto_template);
            
            mActivity.findViewById(R.id.halfauto_template_Button_fail).setOnClickListener(mActivity);
            mTextView = (TextView) mActivity.findViewById(R.id.halfauto_template_TextView01);
            // The rows are added before initHalfautoUI runs, because its sizing loop walks
            // itemPool and would skip rows added later.
            itemPool.add(new CheckItem((RelativeLayout)findViewById(R.id.halfauto_template_rl1),(ImageView)findViewById(R.id.imgWell1),(TextView)findViewById(R.id.halfauto_template_tv1)));
            itemPool.add(new CheckItem((RelativeLayout)findViewById(R.id.halfauto_template_rl2),(ImageView)findViewById(R.id.imgWell2),(TextView)findViewById(R.id.halfauto_template_tv2)));
            itemPool.add(new CheckItem((RelativeLayout)findViewById(R.id.halfauto_template_rl3),(ImageView)findViewById(R.id.imgWell3),(TextView)findViewById(R.id.halfauto_template_tv3)));
            itemPool.add(new CheckItem((RelativeLayout)findViewById(R.id.halfauto_template_rl4),(ImageView)findViewById(R.id.imgWell4),(TextView)findViewById(R.id.halfauto_template_tv4)));

            initHalfautoUI();

            // This comparison ignores case, and any other item name gets the card command pair.
            if(mObjTestInfo.getTestItem().equalsIgnoreCase("NFC_ReaderMode_Test"))
            {
                String[] tmpTestAry = {"nfctest", "Reader"};
                mNFCTestCmdAry = tmpTestAry;

                String[] tmpResetAry = {"nfctest", "ResetReader"};
                mNFCResetCmdAry = tmpResetAry;
            }
            else
            {
                String[] tmpTestAry = {"nfctest", "Card"};
                mNFCTestCmdAry = tmpTestAry;

                String[] tmpResetAry = {"nfctest", "ResetCard"};
                mNFCResetCmdAry = tmpResetAry;
            }

            Log.d(getString(R.string.app_name), "Reset NFC log");
            // Runs the reset command once, blocking until the process exits, before any polling
            // starts; its output is not checked.
            runTest(mNFCResetCmdAry);

            itemPool.get(0).getTextView().setText(getString(R.string.NFC_Test_Tag_detected));
            // Starts at 1 so that only row 0 stays visible.
            for ( int i = 1 ; i < itemPool.size() ; i++)
            {
                itemPool.get(i).getRelativeLayout().setVisibility(View.INVISIBLE);
            }

            /* Start NFC Test */
            mTestStep = 0;
            mTextView.setText(getString(R.string.NFC_Test_Des));
            // Must be true before the thread starts, otherwise the polling loop would exit on its
            // first check.
            mTesting = true;
            // For an item name matching none of the three modes nothing starts, and only the Fail
            // button or destruction ends the test.
            if(mObjTestInfo.getTestItem().equals("NFC_ReaderMode_Test") || mObjTestInfo.getTestItem().equals("NFC_CardMode_Test"))
            {
                Thread thread = new doNFC_Test();
                thread.start();
            }
            else if (mObjTestInfo.getTestItem().equals("NFC_TagReader_Test"))
            {
                itemPool.get(0).getTextView().setText(getString(R.string.NFC_Test_Scan_Tag));

                // On a device without NFC getDefaultAdapter returns null, so the isEnabled call
                // throws and the outer catch reports Fail.
                mAdapter = NfcAdapter.getDefaultAdapter(this);
                if (!mAdapter.isEnabled())
                {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                    alertbox.setTitle(getString(R.string.NFC_Test_Info));
                    // Not cancelable, so the user must pick one of the two buttons; the negative
                    // button only dismisses the dialog.
                    alertbox.setCancelable(false);
                    alertbox.setMessage(getString(R.string.NFC_Test_TurnOnNFC));
                    alertbox.setPositiveButton(getString(R.string.NFC_Test_Turn_On), new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            // ACTION_NFC_SETTINGS exists from API 16, so older releases open the
                            // wireless settings instead.
                            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN) 
                            {
                                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                                startActivity(intent);
                            }
                            else  
                            {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS); 
                                startActivity(intent);
                            }
                        }
                    });
                    alertbox.setNegativeButton(getString(R.string.NFC_Test_Close), new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                        }
                    });
                    alertbox.show();
                }

                // Relaunches this same activity with SINGLE_TOP, so a discovered tag reaches the
                // running instance through onNewIntent instead of starting a new one.
                mPendingIntent = PendingIntent.getActivity(this, 0,
                		new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

                IntentFilter ndefTECH_DISCOVERED = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
                IntentFilter ndefTAG_DISCOVERED = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
                IntentFilter ndefNDEF_DISCOVERED = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

                // These filters are used by onResume when it enables foreground dispatch.
                mFilters = new IntentFilter[] 
                {
                    ndefTECH_DISCOVERED,ndefTAG_DISCOVERED,ndefNDEF_DISCOVERED,
                };
            }
        }
        catch ( Exception e1 )
        {
            mObjTestInfo.setDescription(e1.toString());
            Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
            doFinishTest(getString(R.string.intent_extra_Fail));
        }
    }

    @Override
    protected void onDestroy()
    {
        // Because doFinishTest is one-shot, this sends Fail only when the activity is destroyed
        // before any result was reported.
        Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
        doFinishTest(getString(R.string.intent_extra_Fail));
        super.onDestroy();
    }

    @Override
    public void onPause() 
    { 
        super.onPause();
        // Foreground dispatch is allowed only while the activity is in the foreground, so it is
        // switched off here and back on in onResume.
        if(mObjTestInfo.getTestItem().equals("NFC_TagReader_Test"))
            mAdapter.disableForegroundDispatch(this);

        // Passing 0 for both animations turns off the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() 
    { 
        super.onResume();
        if(mObjTestInfo.getTestItem().equals("NFC_TagReader_Test"))
            mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
    } 

    @Override 
    public void onNewIntent(Intent intent) 
    {
        // The action names do not contain one another, so each discovered-tag action matches
        // exactly one branch, and any of them passes; other actions are ignored.
        if (intent.getAction().contains("TAG_DISCOVERED")) 
        {
            itemPool.get(0).getTextView().setText("TAG_DISCOVERED");
            doFinishTest(getString(R.string.intent_extra_Pass));
        }
        else if (intent.getAction().contains("NDEF_DISCOVERED")) 
        {
            itemPool.get(0).getTextView().setText("NDEF_DISCOVERED");
            doFinishTest(getString(R.string.intent_extra_Pass));
        }
        else if (intent.getAction().contains("TECH_DISCOVERED")) 
        {
            itemPool.get(0).getTextView().setText("TECH_DISCOVERED");
            doFinishTest(getString(R.string.intent_extra_Pass));
        }
    } 

    /**
     * The first call wins: later calls from the Fail button, onDestroy or the polling code do
     * nothing. Clearing mTesting also ends the polling loop and makes the Handler skip pending
     * messages.
     */
    private void doFinishTest(String result)
    {
        if(!bDoFinishTest)
        {
            bDoFinishTest = true;
            mTesting = false;
            mObjTestInfo.setResult(result);
            Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
            mActivity.sendBroadcast(intent);
            mActivity.finish();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.halfauto_template_Button_fail:
                mObjTestInfo.setDescription("Fail button is pressed!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
                break;

            default:
                break;
        }
    }

    /**
     * With every key consumed, the test ends only through a result, the Fail button or
     * destruction.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        /* disable all keys, including back */
        return true;
    }

    /**
     * Polling thread: it only posts messages, and the command itself runs in the Handler.
     */
    private class doNFC_Test extends Thread
    {
        @Override
        public void run() 
        {
            try
            {
                while(mTesting)
                {
                    // Posts one empty message per tick; the loop ends once mTesting is false.
                    mHandler.sendMessage(mHandler.obtainMessage());
                    Thread.sleep(500);
                }
            }
            catch (Exception e)
            {
                // An interrupt during the sleep lands here and reports Fail.
                doFinishTest(getString(R.string.intent_extra_Fail));
            }
        }

        /**
         * Built as a field while the thread object is created in onCreate, so this Handler binds
         * to the main looper, and handleMessage, including the blocking runTest call, runs on the
         * UI thread.
         */
        Handler mHandler = new Handler() 
        {
            @Override
            public void handleMessage(Message msg) 
            {
                // mTestStep is only set to 0 in this class, so the bound check against the
                // two-entry spec passes and row 0 is the row marked.
                if(mTesting && mTestStep < mTestStepSpec.length )
                {
                    super.handleMessage(msg);

                    try
                    {
                        String sResult = runTest(mNFCTestCmdAry);
                        Log.d(mActivity.getString(R.string.app_name), "Result of execute " + mNFCTestCmdAry[0] + " " + mNFCTestCmdAry[1] + " is " + sResult);
                        // Any output containing "Pass" passes. Other output, including the error
                        // text from runTest, leaves the test running for the next tick, with no
                        // time limit.
                        if(sResult.indexOf("Pass") != -1)
                        {
                            // Marks row 0 as passed by whitening its text and showing its image
                            // before reporting the result.
                            itemPool.get(mTestStep).getTextView().setTextColor(Color.WHITE);
                            itemPool.get(mTestStep).getImageView().setVisibility(View.VISIBLE);
                            doFinishTest(getString(R.string.intent_extra_Pass));
                        }
                    }
                    catch (Exception e)
                    {
                        doFinishTest(getString(R.string.intent_extra_Fail));
                        mTesting = false;
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Starts cmd as a process with stderr merged into stdout and waits for it to exit. It then
     * reads the number of bytes available() reports in one read and decodes them as ASCII. If
     * starting or waiting fails, it returns the NFC_Test_Error string followed by the exception
     * message, which callers search for "Pass" like normal output.
     */
    private String runTest(String[] cmd)
    {
        ProcessBuilder builder;
        String sResult;
        builder = new ProcessBuilder(cmd);
        Log.d(getString(R.string.app_name), ""+builder.command());
        builder.redirectErrorStream(true);
        try
        {
            Process process = builder.start();
            process.waitFor();

            InputStream resultStream = process.getInputStream();

            byte result[] = new byte[resultStream.available()];
            resultStream.read(result);
            sResult = new String(result, "ASCII");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            sResult = getString(R.string.NFC_Test_Error) + e.getMessage();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            sResult = getString(R.string.NFC_Test_Error) + e.getMessage();
        }
        return sResult;
    }

    /**
     * Scales the template from a 360 by 640 reference size. For example, width 720 gives side
     * padding 24*720/360 = 48 px, and height 1280 gives top padding 160 px and bottom padding 40
     * px.
     */
    private void initHalfautoUI()
    {
        Button btnFail = (Button) mActivity.findViewById(R.id.halfauto_template_Button_fail);
        TextView tvDes = (TextView) mActivity.findViewById(R.id.halfauto_template_TextView01);
        View vLine = mActivity.findViewById(R.id.halfauto_vLine);
        RelativeLayout rlHalfauto = (RelativeLayout) mActivity.findViewById(R.id.halfauto_template_RelativeLayout01);
        rlHalfauto.setPadding(Math.round((DATASET_SMMI.getScreen_Display_Width())*24/360f), 
                                     Math.round((DATASET_SMMI.getScreen_Display_Height())*80/640f),
                                     Math.round((DATASET_SMMI.getScreen_Display_Width())*24/360f), 
                                     Math.round((DATASET_SMMI.getScreen_Display_Height())*20/640f));

        RelativeLayout.LayoutParams vLineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The divider keeps a fixed 3 px height, while its margins scale: height 1280 gives
        // 20*1280/640 = 40 px above and below.
        vLineParams.height = 3;
        vLineParams.setMargins(0, 
                               Math.round((DATASET_SMMI.getScreen_Display_Height())*20/640f), 
                               0, 
                               Math.round((DATASET_SMMI.getScreen_Display_Height())*20/640f));
        // The divider sits just below the description text view.
        vLineParams.addRule(RelativeLayout.BELOW, R.id.halfauto_template_TextView01);
        vLine.setLayoutParams(vLineParams);

        // Height 1280 gives a Fail button 40*1280/640 = 80 px tall.
        btnFail.setHeight(Math.round((DATASET_SMMI.getScreen_Display_Height())*40/640f));
        for (int i = 0; i < itemPool.size(); i++)
        {
            RelativeLayout.LayoutParams relativeParams =(RelativeLayout.LayoutParams)itemPool.get(i).getRelativeLayout().getLayoutParams();
            // Each row gets 15/640 of the height above and below it, which is 30 px at height
            // 1280.
            relativeParams.setMargins(0,Math.round((DATASET_SMMI.getScreen_Display_Height())*15/640f),0,Math.round((DATASET_SMMI.getScreen_Display_Height())*15/640f));
            itemPool.get(i).getRelativeLayout().setLayoutParams(relativeParams);
            // With a height of 1280 this gives 18*1280/640 = 36 px text.
            itemPool.get(i).getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, (DATASET_SMMI.getScreen_Display_Height())*18f/640f);
            itemPool.get(i).getTextView().setPadding(Math.round((DATASET_SMMI.getScreen_Display_Height())*15f/640f), 0, 0, 0);
        }
        // The description text uses the same height-based size as the row text.
        tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, (DATASET_SMMI.getScreen_Display_Height())*18f/640f);
    }
}
