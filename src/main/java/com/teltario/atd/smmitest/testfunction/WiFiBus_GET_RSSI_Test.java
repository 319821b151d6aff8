/*
 * Runs a Wi-Fi signal-strength test as an activity. onCreate reads the test item and a
 * semicolon-separated input whose first token is the minimum acceptable RSSI, then starts a worker
 * thread that does all the waiting. The thread turns Wi-Fi on, optionally runs antenna-switch
 * commands and checks their output, then joins an open access point named pc_test and waits for a
 * connected Wi-Fi network. It then averages ten readings from a shell command and compares the
 * average with the bound. Every outcome ends in doFinishTest, and the retry counter m_nTestCount
 * is shared by all waiting phases and reset between them.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The UI thread handles setup, buttons and teardown, while WiFiBus_GET_RSSI_TestThread runs the
 * measurement.
 */
public class WiFiBus_GET_RSSI_Test extends Activity implements View.OnClickListener {
	private WiFiBus_GET_RSSI_Test 	mActivity;
	private WiFiBus_GET_RSSI_TestThread mActivityThread;
	private OBJ_TEST_INFO 			mObjTestInfo;
	private Intent 					mIntent;
	private WifiManager				mWiFiManager;
	private TextView				m_RSSI_TextView;
	private String[] 				mInputToken;
	private ConnectivityManager 	m_ConnectivityManager;
	/**
	 * Id returned by addNetwork in the worker thread; it stays -1 until then, and onDestroy passes
	 * it to disableNetwork.
	 */
	private int						m_nNetId = -1;
    /**
     * m_nTestCount counts attempts in the current waiting phase and is reused by every phase;
     * m_nRetryTimes is the limit, set to 10 in onCreate.
     */
    private int 					m_nTestCount, m_nRetryTimes;
    /**
     * Minimum passing RSSI, parsed from the first input token; the test passes when the ten-sample
     * average is greater than or equal to it.
     */
    private int						m_nRSSI_ValueBounud;
    /**
     * Written by the worker thread and read by mHandler on the UI thread to show the average, e.g.
     * RSSI=-50.
     */
    private String 					m_szPassRSSIString;
    /**
     * Output file chosen by test item; its contents are replaced with the average as decimal text.
     */
    private File					m_RSSI_File;
	private FileOutputStream		m_fos;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	try
    	{
	        super.onCreate(savedInstanceState);
	        
	        mActivity = this;
	        mIntent = getIntent();
	        
	        // When the dataset check fails the test fails at once, before the layout is set or the
	        // thread is started.
	        if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) 
	        {
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity,mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				return;
			}
	        
	        mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
	        mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity,mIntent);
	        mActivity.setTitle(mObjTestInfo.getTestItem());
	        setContentView(R.layout.wifi_test_template);
	        
	        m_RSSI_TextView =(TextView) findViewById(R.id.wifi_test_template_TextView01);
	        
	        // Token 0 is the RSSI bound, and exactly five tokens also enable the antenna-switch
	        // step; for example, -60 alone gives a bound of -60 and no switching. A non-numeric
	        // token 0 throws here and the catch fails the test.
	        mInputToken = mObjTestInfo.getInput().split(";");
	        m_nRSSI_ValueBounud = Integer.valueOf(mInputToken[0]);
	        
	        mWiFiManager = (WifiManager) getSystemService(WIFI_SERVICE);
	        if(mWiFiManager == null)
	        {
	        	mObjTestInfo.setDescription("Out of memory (mWiFiManager)");
				Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
	        }
	        else
	        {
	        	m_nTestCount = 0;
	        	// Retry limit for every waiting phase of the worker thread.
	        	m_nRetryTimes = 10;
	        	m_ConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	        	// All blocking work runs on this thread, so onCreate returns without waiting for
	        	// Wi-Fi.
	        	mActivityThread= new WiFiBus_GET_RSSI_TestThread();
	        	mActivityThread.start();
	        }
    	}
    	catch (Exception e)
    	{
    		mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
    	}
    }
    @Override
	public void onClick(View v) 
	{
		// Handles the pass and fail buttons of the manual template layout; any other view id is
		// ignored.
		switch(v.getId())
		{
			case R.id.manual_template_Button_pass:
				Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
				doFinishTest(getString(R.string.intent_extra_Pass));
				break;
			case R.id.manual_template_Button_fail:
				mObjTestInfo.setDescription("Fail button is pressed!");
				Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				break;				
		}
	}
	private void doFinishTest(String result) 
	{
		mObjTestInfo.setResult(result);
		// Only a result string equal to "0" is reported as RESULT_OK; any other string gives
		// RESULT_CANCELED.
		if(result.equals("0"))
			mActivity.setResult(Activity.RESULT_OK, COMMON_FUNC.setTestInfo2Intent(mActivity,mObjTestInfo));
		else
			mActivity.setResult(Activity.RESULT_CANCELED, COMMON_FUNC.setTestInfo2Intent(mActivity,mObjTestInfo));
		// A second intent with the same test info is also broadcast, so receivers other than the
		// caller get the outcome before the activity closes.
		Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity,mObjTestInfo);
		mActivity.sendBroadcast(intent);
		mActivity.finish();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Interrupting the worker makes a pending Thread.sleep throw InterruptedException, which
		// the worker's catch turns into a fail result.
		if(mActivityThread != null)
			mActivityThread.interrupt();
		if(mWiFiManager != null)
		{
			// Removes the network the worker added and drops the connection.
			mWiFiManager.disableNetwork(m_nNetId);
			mWiFiManager.disconnect();
		}
		Log.d(getString(R.string.app_name), "==========On Destroy============");
	}
	/**
	 * Runs each phase in order and finishes the activity itself; every return path calls
	 * doFinishTest.
	 */
	private class WiFiBus_GET_RSSI_TestThread extends Thread
	{
		@Override
        public void run()
        {
        	try
        	{
        		// Open network configuration: the SSID is wrapped in double quotes, as
        		// WifiConfiguration expects for a text SSID, and key management NONE means no
        		// password.
        		WifiConfiguration wifiConfig = new WifiConfiguration();
        		String networkSSID = "pc_test";
        		wifiConfig.SSID = "\"" + networkSSID + "\"";
        		wifiConfig.status = WifiConfiguration.Status.ENABLED;
        		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        		Log.d(getString(R.string.app_name), "================In Thread Run!==================");
        		if(!mWiFiManager.isWifiEnabled())
        		{
        			Log.d(getString(R.string.app_name), "================WiFi Disabled!==================");
        			while(!mWiFiManager.isWifiEnabled())
        			{      				
        				// Gives up after m_nRetryTimes attempts; with 10 attempts and a 3-second
        				// sleep each, Wi-Fi has about 30 seconds to come on.
        				if(m_nTestCount>=m_nRetryTimes)
        				{
        					doFinishTest(getString(R.string.intent_extra_Fail));
        					return;
        				}
        				else
        				{
        					mWiFiManager.setWifiEnabled(true);
        					Thread.sleep(3000);
        					m_nTestCount++;
        					Log.d(getString(R.string.app_name), "================WiFi Enabling! ==m_nTestCount="+m_nTestCount+"================");
        				}        				
        			}
        			Log.d(getString(R.string.app_name), "================WiFi was Enabled! by Program!==================");
        		}
        		else
        			Log.d(getString(R.string.app_name), "================WiFi Enabled!==================");
        		
        		// Resets the shared counter so the next phase gets its own full retry budget.
        		m_nTestCount = 0;
        		
        		// Optional antenna switch: tokens 1..4 are commands, the last two report the selected antenna
        		if(mInputToken.length == 5)
        		{
        			// Tokens 1 and 2 are run only for their effect; their output is not checked.
        			COMMON_FUNC.getSystemOutput(mInputToken[1]);
        			COMMON_FUNC.getSystemOutput(mInputToken[2]);
        			
        			String strAntennaReturn1 = COMMON_FUNC.getSystemOutput(mInputToken[3]);
        			String strAntennaReturn2 = COMMON_FUNC.getSystemOutput(mInputToken[4]);
        			
        			Log.d(getString(R.string.app_name), "============Command ->"+mInputToken[3]+"=====Return1 ->"+strAntennaReturn1+"===========");
        			Log.d(getString(R.string.app_name), "============Command ->"+mInputToken[4]+"=====Return2 ->"+strAntennaReturn2+"===========");
        			
        			// The digit expected in both outputs depends on the test item: 1 for the _Main
        			// item, 2 for the _Aux item and 3 for any other item. The check is by
        			// substring, so an output such as 13 satisfies both 1 and 3.
        			if(mObjTestInfo.getTestItem().equalsIgnoreCase("WiFiBus_GET_RSSI_Test_Main"))
        			{
        				if(!strAntennaReturn1.contains("1") || !strAntennaReturn2.contains("1"))
            			{
            				Log.d(getString(R.string.app_name), "============Switch to Main Antenna Failed! ============");
            				Toast.makeText(mActivity, "Switch to Main Antenna Failed!", Toast.LENGTH_LONG).show();
            				doFinishTest(getString(R.string.intent_extra_Fail));
            				return;
            			}
        				else
        				{
        					if(strAntennaReturn1.contains("1") && strAntennaReturn2.contains("1"))
                			{
                				Log.d(getString(R.string.app_name), "============Switch to Main Antenna Success! ============");
                			}
        				}
        			}
        			else if(mObjTestInfo.getTestItem().equalsIgnoreCase("WiFiBus_GET_RSSI_Test_Aux"))
        			{
        				if(!strAntennaReturn1.contains("2") || !strAntennaReturn2.contains("2"))
            			{
            				Log.d(getString(R.string.app_name), "============Switch to Aux Antenna Failed! ============");
            				Toast.makeText(mActivity, "Switch to Aux Antenna Failed!", Toast.LENGTH_LONG).show();
            				doFinishTest(getString(R.string.intent_extra_Fail));
            				return;
            			}
        				else
        				{
        					if(strAntennaReturn1.contains("2") && strAntennaReturn2.contains("2"))
                			{
                				Log.d(getString(R.string.app_name), "============Switch to Aux Antenna Success! ============");
                			}
        				}
        			}
        			else
        			{
        				if(!strAntennaReturn1.contains("3") || !strAntennaReturn2.contains("3"))
            			{
            				Log.d(getString(R.string.app_name), "============Switch to Main+Aux Antenna Failed! ============");
            				Toast.makeText(mActivity, "Switch to Main+Aux Antenna Failed!", Toast.LENGTH_LONG).show();
            				doFinishTest(getString(R.string.intent_extra_Fail));
            				return;
            			}
        				else
        				{
        					if(strAntennaReturn1.contains("3") && strAntennaReturn2.contains("3"))
                			{
                				Log.d(getString(R.string.app_name), "============Switch to Main+Aux Antenna Success! ============");
                			}
        				}
        			}
        		}
        		// The network is added only after the antenna step; enableNetwork with true
        		// disables other networks so the device joins this one.
        		m_nNetId = mWiFiManager.addNetwork(wifiConfig);
        		mWiFiManager.enableNetwork(m_nNetId, true);
        		Log.d(getString(R.string.app_name), "#1=======SSID="+mWiFiManager.getConnectionInfo().getSSID());
        		// Waits for association by comparing the current SSID, quotes stripped and case
        		// ignored, with pc_test. The limit is checked before the increment, so the loop
        		// makes up to 11 checks about one second apart.
        		while(!mWiFiManager.getConnectionInfo().getSSID().replace("\"", "").equalsIgnoreCase("pc_test"))
        		{
        			Log.d(getString(R.string.app_name), "#2=======SSID="+mWiFiManager.getConnectionInfo().getSSID());
        			Log.d(getString(R.string.app_name), "========Waiting for Connecting to pc_test Access Point!");
        			if(m_nTestCount==m_nRetryTimes)
        			{
        				Log.d(getString(R.string.app_name), "=============== AP not Exist! ===============");
        				doFinishTest(getString(R.string.intent_extra_Fail));
        				return;
        			}
        			m_nTestCount++;
        			Thread.sleep(1000);
        		}
        		m_nTestCount = 0;
        		
        		// The file name follows the test item, so each antenna setting keeps its own last
        		// result; an existing file is reused.
        		if(mObjTestInfo.getTestItem().equalsIgnoreCase("WiFiBus_GET_RSSI_Test"))
    			{
                    m_RSSI_File = new File("/data/data/com.teltario.atd.smmitest/files/WiFi_RSSI.txt");
                    if(!m_RSSI_File.exists())
                    {
                        Log.d(getString(R.string.app_name), "========File not Created! Now Creating WiFi_RSSI.txt==========");
                    	m_RSSI_File.createNewFile();
                    }
                    else
                    	Log.d(getString(R.string.app_name), "========File WiFi_RSSI.txt Created!==========");
    			}
        		else if(mObjTestInfo.getTestItem().equalsIgnoreCase("WiFiBus_GET_RSSI_Test_Main"))
    			{
                    m_RSSI_File = new File("/data/data/com.teltario.atd.smmitest/files/WiFi_RSSI_Main.txt");
                    if(!m_RSSI_File.exists())
                    {
                    	Log.d(getString(R.string.app_name), "========File not Created! Now Creating WiFi_RSSI_Main.txt==========");
                    	m_RSSI_File.createNewFile();
                    }
                    else
                    	Log.d(getString(R.string.app_name), "========File WiFi_RSSI_Main.txt Created!==========");
    			}
        		else if(mObjTestInfo.getTestItem().equalsIgnoreCase("WiFiBus_GET_RSSI_Test_Aux"))
    			{
                    m_RSSI_File = new File("/data/data/com.teltario.atd.smmitest/files/WiFi_RSSI_Aux.txt");
                    if(!m_RSSI_File.exists())
                    {
                    	Log.d(getString(R.string.app_name), "========File not Created! Now Creating WiFi_RSSI_Aux.txt==========");
                    	m_RSSI_File.createNewFile();
                    }
                    else
                    	Log.d(getString(R.string.app_name), "========File WiFi_RSSI_Aux.txt Created!==========");
    			}
        		
        		// Association alone is not enough: this loop also waits for the Wi-Fi network to
        		// report CONNECTED. It sleeps 2 seconds before each limit check, giving roughly 20
        		// seconds before it fails.
        		while (m_ConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED)
				{
				  Log.d(getString(R.string.app_name), "Waiting for Network connection established!");
				  Thread.sleep(2000);
				  if(m_nTestCount==m_nRetryTimes)
					{
						Log.d(getString(R.string.app_name), "=============== AP not Exist! or Network connection Timeout!===============");
						doFinishTest(getString(R.string.intent_extra_Fail));
						return;
					}
				  m_nTestCount++;  
				}
        		
        		String szRSSI_Value;
        		m_nTestCount = 0;
        		int nRSSI_Average_Value = 0;
        		// Sample the RSSI 10 times and average it
        		for (int i= 0; i<10; i++)
        		{
                    // Each reading is the command's output with newlines removed, parsed as an
                    // integer; non-numeric output throws, and the outer catch fails the test.
                    szRSSI_Value = COMMON_FUNC.getSystemOutput("wl34 rssi");
                    String szOnlyNumberRSSI = szRSSI_Value.replace("\n", "");
                    nRSSI_Average_Value += Integer.valueOf(szOnlyNumberRSSI);
                    Log.d(getString(R.string.app_name), "=======Get NO.["+(i+1)+"] Times====" + szOnlyNumberRSSI +"==============");
                    Thread.sleep(100);
        		}
        		// Integer division truncates toward zero: readings summing to -503 give an average
        		// of -50, not -51.
        		nRSSI_Average_Value /= 10;
        		m_szPassRSSIString = "RSSI="+nRSSI_Average_Value;
                // The TextView may only be changed on the UI thread, so the text is handed over
                // through mHandler.
                mHandler.sendMessage(mHandler.obtainMessage());
        		Log.d(getString(R.string.app_name), "=======Get===SSID="+mWiFiManager.getConnectionInfo().getSSID() +"==============");
        		Log.d(getString(R.string.app_name), "=======10 Times RSSI Average Value = "+nRSSI_Average_Value+"==============");
        		// The average is kept as text both for writing to the file and for the comparison
        		// below.
        		szRSSI_Value = nRSSI_Average_Value+"";
        		try {
        			// A new stream without append mode overwrites any earlier value; write errors
        			// are only printed and do not change the test result.
        			m_fos = new FileOutputStream(m_RSSI_File);
    				m_fos.write(szRSSI_Value.getBytes());
    				
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			
                Thread.sleep(1000);
             	// Pass when the bound is at or below the average: with a bound of -60, an average
             	// of -50 passes and -65 fails.
             	if(m_nRSSI_ValueBounud <= Integer.valueOf(szRSSI_Value))
    	  		{
    	  			doFinishTest(getString(R.string.intent_extra_Pass));
    	  			return;
    	  		}
    	  		else
    	  		{
    	  			doFinishTest(getString(R.string.intent_extra_Fail));
    	  			return;
    	  		}
        	}
        	catch (Exception e)
        	{
        		// Any exception in the thread, including an interrupt from onDestroy, is recorded
        		// as the description and fails the test.
        		mObjTestInfo.setDescription(e.toString());
    			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
    			doFinishTest(getString(R.string.intent_extra_Fail));
        	}
        }
		/**
		 * Created when the thread object is constructed in onCreate on the UI thread, so this
		 * no-argument Handler delivers its messages to the main looper.
		 */
		Handler mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) 
            {
            	m_RSSI_TextView.setText(m_szPassRSSIString);
            }
        };
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
      // Every key, Home included, is reported as handled, so key presses have no other effect on
      // the test screen.
      switch (keyCode)
      {
        //Bypass the "Home" key function
      	case KeyEvent.KEYCODE_HOME:
      	  return true;      	
      	default:
      		return true;
      }
	}
}
