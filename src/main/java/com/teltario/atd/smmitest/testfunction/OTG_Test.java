/*
 * Checks that a USB mouse is attached in host mode. A worker thread looks for a connected USB
 * device whose product name contains one of the semicolon-separated input tokens, or, on older
 * platforms, for a mouse entry in the input device listing. If none is found, it asks for mouse
 * movement through a broadcast to the activity's own receiver and passes if a mouse motion event
 * arrives in time. Results go through doFinishTest, which runs once and, two seconds later on the
 * main thread, sends the result broadcast and finishes the activity.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.util.HashMap;
import java.util.Iterator;

public class OTG_Test extends Activity {

	private OTG_Test mActivity;
    protected Intent mIntent;
    private OBJ_TEST_INFO mObjTestInfo;
    private CMD_TestThread mActivityThread;
	private String[] mStrParam;
	
	private boolean bDoFinishTest = false;
	/**
	 * Set on the main thread by onGenericMotionEvent when a mouse-sourced event arrives; the
	 * worker thread polls it.
	 */
	private boolean m_MouseEvent = false;
	private boolean m_bOTGMouse_Wait = false;
	/**
	 * True only once the receiver is registered, so onDestroy does not unregister it after an
	 * early setup failure.
	 */
	private boolean mRegisterReceiverFlag = false;
	/**
	 * Lets the worker thread change the status text: the thread sends the broadcast, and the text
	 * update runs in onReceive on the main thread. A missing extra leaves the text unchanged.
	 */
	private BroadcastReceiver mOTGTestReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent data) {  
            if(data.getAction().compareToIgnoreCase("OTGTEST_BROADCAST") ==0){  
            	TextView tvDes = (TextView) mActivity.findViewById(R.id.textView);
            	String textdata = data.getStringExtra("TextViewDes");
            	if (textdata != null) {
            		tvDes.setText(textdata);
            	}
            }  
        }  
    };
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        try {
        	super.onCreate(savedInstanceState); 
        	mActivity = this;
	        mIntent = mActivity.getIntent();
	        
	        if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
	        	mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
	        	mObjTestInfo.setDescription("init SMMI fail!");
	       	 	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
	    		doFinishTest(getString(R.string.intent_extra_Fail));
	    		return;
	        }
	        
	        mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			
			getActionBar().hide();
			setContentView(R.layout.auto_template);
			initAutoUI();
			
			registerReceiver(mOTGTestReceiver, new IntentFilter("OTGTEST_BROADCAST"));
			mRegisterReceiverFlag = true;
			mStrParam = mObjTestInfo.getInput().split(";");
			for(int i = 0; i < mStrParam.length; i++){
				  Log.d(getString(R.string.app_name), "mStrParam[" + i + "] is " + mStrParam[i]);
			}
			
			// Set before the thread starts, so the wait loop in run ends at once for this item.
			if(mObjTestInfo.getTestItem().contentEquals("OTG_Mouse_Test")){
				m_bOTGMouse_Wait = true;
			}
			
			mActivityThread = new CMD_TestThread();
	        mActivityThread.start();
        
        } catch (Exception e) {
        	e.printStackTrace();
        	mObjTestInfo.setDescription(e.toString());
    	 	Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
    		doFinishTest(getString(R.string.intent_extra_Fail));
        }
	}

    @Override
    protected void onDestroy() {
    	Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
    	if(true == mRegisterReceiverFlag) {
    		unregisterReceiver(mOTGTestReceiver);
    	}
    	doFinishTest(getString(R.string.intent_extra_Fail));
        super.onDestroy();
    }

	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}
	
	private void doFinishTest(String result)
	{
		if (!bDoFinishTest)
		{
			bDoFinishTest = true;
			
			Handler handler = new Handler(Looper.getMainLooper());
			  
			// The 2000 ms delay keeps the last status visible before the screen closes; the result
			// is set and sent when the runnable runs on the main looper.
			handler.postDelayed(new Runnable(){  
			public void run() {  
				mObjTestInfo.setResult(result);
				
				Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);	
				mActivity.sendBroadcast(intent);			
				mActivity.finish();
			}
			}, 2000);//2000ms execute
		}
	}
	
	public boolean onGenericMotionEvent(MotionEvent event) {
	    // Only the mouse source bit is tested, so any event from a mouse counts, whatever its
	    // action.
	    if ((event.getSource() & InputDevice.SOURCE_MOUSE) != 0) {
	    	m_MouseEvent = true;
	    }
	    return super.onGenericMotionEvent(event);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes every key, back included, so the operator cannot leave the test by key.
		return true;
	}
	
	private void initAutoUI()
	{
		TextView tvDes = (TextView) mActivity.findViewById(R.id.textView);
		ProgressBar progressBar = (ProgressBar) mActivity.findViewById(R.id.progressBar);
		RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		pbParams.setMargins(0, 0,0, Math.round(20 * DATASET_SMMI.getScreen_Display_Height()/640.0f));
		pbParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBar.setLayoutParams(pbParams);
		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DATASET_SMMI.getScreen_Display_Height() * 18/640.0f);
	}
	
	private class CMD_TestThread extends Thread {

		public void run() {
			// Clears any mouse event seen before the thread started, so only later movement counts
			// in the fallback wait.
			m_MouseEvent = false;
			boolean bCheckRet = false;
			if(mObjTestInfo.getTestItem().contentEquals("OTG_Mouse_Test")){
				while(!m_bOTGMouse_Wait){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
				Iterator<UsbDevice> usbDeviceIterator = usbDeviceList.values().iterator();

				while (usbDeviceIterator.hasNext()) {
					UsbDevice usbDevice = usbDeviceIterator.next();
					boolean contain = false;

					Log.i(getString(R.string.app_name), "The connected device product name: \"" + usbDevice.getProductName()+ "\"");
					// Case-insensitive substring match: token "mouse" matches a device named "USB
					// Optical Mouse". Empty tokens, as from input "a;;b", are skipped, and devices
					// without a product name never match.
					for (int i = 0; !contain && i < mStrParam.length; i++) {
						if (!mStrParam[i].isEmpty() && usbDevice.getProductName() != null && usbDevice.getProductName().toUpperCase().contains(mStrParam[i].toUpperCase())) {
							 contain = true;
						}
					}
					// The first matching device passes the check; the remaining devices are not
					// inspected.
					if (contain) {
						bCheckRet = true;
						break;
					}
				}
			} else {
				// getProductName needs API 21, so older platforms instead look for a mouse entry
				// in the input device listing.
				if (COMMON_FUNC.getSystemOutput("ls -l /dev/input/ | grep mouse").toUpperCase().indexOf("MOUSE") > -1)
				{
					bCheckRet = true;
				}
			}

			// No matching device found: wait up to about 5 seconds for a mouse event instead
			if (!bCheckRet)
			{
				Intent intent = new Intent();
				intent.setAction("OTGTEST_BROADCAST");
				intent.putExtra("TextViewDes", getString(R.string.CMD_Test_No_Mouse_Found));
				mActivity.sendBroadcast(intent);
				// Each pass sleeps 10 ms and increments iCount up to 500; the 501st pass without a
				// mouse event fails the check. An interrupted sleep skips the increment and waits
				// again.
				int iCount = 0;
				bCheckRet = true;
				while (!m_MouseEvent) {
					
					try {
						Thread.sleep(10);
						if(iCount < 500){
							iCount++;
						}
						else{
							bCheckRet = false;
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
						
			// A pass comes either from a matched device or from a mouse event seen during the
			// wait.
			if (bCheckRet)
				doFinishTest(getString(R.string.intent_extra_Pass));
			else
				doFinishTest(getString(R.string.intent_extra_Fail));
	    }
	}
}
