/*
 * Runs one telephony check, chosen by the test item in the launching intent: the IMSI or ICCID of
 * SIM slot 1, of SIM slot 2, or the modem's device id. onCreate parses the intent into the shared
 * test-info object, checks the SMMI dataset, sizes the layout and footer, picks a TelephonyManager
 * and then starts a doTest worker thread. The worker reads the value through an API chosen by SDK
 * level, stores it as output and calls doFinishTest. doFinishTest records the result, broadcasts
 * the test info and closes the activity, and a flag keeps it from running twice.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.telephony.ISub;
import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.OBJ_TEST_ITEM;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Telephony_Test extends Activity {

	private Intent mIntent;
	private Telephony_Test mActivity;
	private OBJ_TEST_INFO mObjTestInfo;
	
	private TelephonyManager mTelMgr;
	/**
	 * Set by the first doFinishTest call, so later calls from the worker, the dialog timer or
	 * onDestroy do nothing and only one result is broadcast.
	 */
	private boolean bDoFinishTest=false;
	
	private static final String TELEPHONY_SERVICE2 = "phone2";
	
	/**
	 * Returned by getActiveSubId when no active subscription sits in the requested slot; callers
	 * compare against it before using the id.
	 */
	private static final int NONE_SUB_ID = -9999;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
		
			mActivity = this;
			mIntent = mActivity.getIntent();
			
			// Every later step reads the test item name from this object and writes output,
			// description and result into it.
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			
			// If the dataset cannot be loaded, the test fails at once, before any layout is set.
			if(!DATASET_SMMI.checkDATASET_SMMI(mActivity))
			{
				mObjTestInfo.setDescription("init SMMI fail!");
				
				Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
				
				doFinishTest(getString(R.string.intent_extra_Fail));
				return;
			}	
			
			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
		
			setContentView(R.layout.auto_template);
			
			initAutoUI();
			
			// Footer and title appear only when the item's auto-test flag is "1" and the launcher
			// passed isTestAll as true; otherwise the action bar is hidden.
			if(DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem()).getAutoTest().equals("1")&&
					mIntent.getExtras().getBoolean("isTestAll"))//auto
			{
				 setFooterInfo(mObjTestInfo);
				 mActivity.setTitle(getString(this.getResources().getIdentifier("TestItem_"+mObjTestInfo.getTestItem(), "string", this.getPackageName())));
			} 
			else
				getActionBar().hide();
			
			mTelMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			
			// Before Lollipop, the second SIM is read through the manager for the "phone2"
			// service. From Lollipop on, both SIM items share the default manager and choose the
			// SIM by slot index.
			if(mObjTestInfo.getTestItem().contentEquals("SIMcard_Test2") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				Log.d(getString(R.string.app_name),"set mTelMgr = TELEPHONY_SERVICE2");
				mTelMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE2);
			}
	
			// The read runs off the UI thread because doTest sleeps before each attempt.
			Thread t = new doTest();
			t.start();
		}catch(Exception ex){
			// Any setup exception is reported as Fail, with the exception text as the description.
			ex.printStackTrace();
			mObjTestInfo.setDescription(ex.toString());
			Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
			
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Passing zero for both animations turns off the transition when the activity leaves the
		// foreground.
		this.overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onDestroy() {
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem()+" onDestroy");
		// Reports Fail if the activity is torn down before the worker has reported; after a normal
		// finish, the guard flag makes this call do nothing.
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}
	
	/**
	 * Maps a SIM slot (0 or 1 here) to its subscription id, returning the first match. On Lollipop
	 * it walks the active ids from the ISub service and compares each one's phone id; above
	 * Lollipop it scans SubscriptionManager's active list by slot index. Below Lollipop, or when
	 * nothing matches, it returns NONE_SUB_ID.
	 */
	private long getActiveSubId(int slotId) throws Exception {
		long _subId = NONE_SUB_ID;
		
		if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
		{
			long[] subIdArr = Sdk21SubscriptionManager.getActiveSubIdList();
			
			if(subIdArr != null){
				for(long subId:subIdArr) {
					if (Sdk21SubscriptionManager.getPhoneId(subId) == slotId) {
						_subId = subId;
						return _subId;
					}
				}
			}
		}
		else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
		{
			SubscriptionManager myManager = SubscriptionManager.from(this); 
			List<SubscriptionInfo> myList = myManager.getActiveSubscriptionInfoList(); 
			if(myList != null){
				for(SubscriptionInfo sub : myList) {
					if (sub.getSimSlotIndex() == slotId) {
						_subId = sub.getSubscriptionId();
						return _subId;
					}
				}
			}
		}
		return _subId;
	}
	
	private void doFinishTest(String string) {
		if(!bDoFinishTest){
			bDoFinishTest=true;

			mObjTestInfo.setResult(string);
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
			mActivity.sendBroadcast(intent);
			mActivity.finish();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows every key, including back, so the user cannot leave before the test reports.
		return true;
    }
	
	/**
	 * Shows a dialog that cannot be cancelled; its OK button schedules a fresh doTest run after
	 * 2000 ms on a daemon Timer.
	 */
	private void doShowAlertMessage(String Title,String Msg){
    	
    	new AlertDialog.Builder(this)
    	.setTitle(Title)
    	.setMessage(Msg)
	    .setCancelable(false)
	    .setNeutralButton(this.getString(R.string.layout_ok), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        	try {
				Timer timer = new Timer(true);      
				timer.schedule(new TimerTask() {            
					public void run() {   
						Thread t = new doTest();
						t.start();
					}      
				}, 2000);  
			} catch (Exception e) {
				
				e.printStackTrace();
				   mObjTestInfo.setDescription(e.toString());
				 
				   Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
				   doFinishTest(getString(R.string.intent_extra_Fail));
			} 
        	
        }

    })
    .show();  

	}

	/**
	 * Reads the identifier for the current test item. The loop body runs once, since _iRetryCount
	 * starts at 0 and the bound is 1. A good read breaks out with _bRet true, and any exception
	 * ends the test as Fail at once.
	 */
	class doTest extends Thread{
		
		@Override
		public void run(){
			int _iRetryCount=0;
			boolean _bRet=false;
			
			while(_iRetryCount<1){
				try {
					// Half-second pause before the read attempt.
					Thread.sleep(500);
					
					if(mObjTestInfo.getTestItem().equals("SIMcard_Test")){
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
							if(mTelMgr.getSubscriberId()!=null&&!mTelMgr.getSubscriberId().equalsIgnoreCase("")){
								mObjTestInfo.setOutput(mTelMgr.getSubscriberId());
								Log.d(getString(R.string.app_name),"IMSI of SIM1 is "+"\""+ mTelMgr.getSubscriberId()+"\"");
								_bRet=true;
								break;
							}
						}else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
							// On Lollipop, the per-subscription getSubscriberId(long) is called
							// through reflection. getDeclaredMethod throws if the manager class
							// lacks it, and the catch below turns that into Fail.
							Class tmpClass = mTelMgr.getClass();
							if(tmpClass!=null){
								Method tmpMethod = tmpClass.getDeclaredMethod("getSubscriberId", long.class);
								if(tmpMethod!=null){
									long subId = getActiveSubId(0);
									if(subId!= NONE_SUB_ID)
									{
										String strImsi = (String)tmpMethod.invoke(mTelMgr, Long.valueOf(subId));
										if((strImsi!=null)&&(!strImsi.equalsIgnoreCase(""))){
											mObjTestInfo.setOutput(strImsi);
											Log.d(getString(R.string.app_name),"reflect IMSI of SIM1 is "+"\""+ strImsi+"\"");
											_bRet=true;
											break;
										}
									}
								}
							}
						}else{
							// Above Lollipop, the first entry of the active subscription list is
							// taken. The test passes only if that entry sits in slot 0 and has an
							// ICCID, which becomes the output.
							SubscriptionManager myManager = SubscriptionManager.from(mActivity); 
							List<SubscriptionInfo> myList = myManager.getActiveSubscriptionInfoList(); 
							Iterator myIter = myList.iterator(); 

							SubscriptionInfo tmp  = null;
							tmp = (SubscriptionInfo)myIter.next();
							String SIM1_ICCID = tmp.getIccId();
							int SimSlot_Num = tmp.getSimSlotIndex();

							Log.d(TAG,"SIM1 Slot : "+SimSlot_Num+"SIM 1 ICCID : "+SIM1_ICCID);

							if(SimSlot_Num == 0 && SIM1_ICCID!= null){
								mObjTestInfo.setOutput(SIM1_ICCID);
								_bRet=true;
								break;
							}
						}
					}else if(mObjTestInfo.getTestItem().equals("SIMcard_Test2")){
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){ 
							if(mTelMgr.getSubscriberId()!=null&&!mTelMgr.getSubscriberId().equalsIgnoreCase("")){
								mObjTestInfo.setOutput(mTelMgr.getSubscriberId());
								Log.d(getString(R.string.app_name),"IMSI of SIM2 is "+"\""+ mTelMgr.getSubscriberId()+"\"");
								_bRet=true;
								break;
							}
						}else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
							Class tmpClass = mTelMgr.getClass();
							if(tmpClass!=null){
								Method tmpMethod = tmpClass.getDeclaredMethod("getSubscriberId", long.class);
								if(tmpMethod!=null){
									long subId = getActiveSubId(1);
									if(subId!= NONE_SUB_ID)
									{
										String strImsi = (String)tmpMethod.invoke(mTelMgr, Long.valueOf(subId));
										if((strImsi!=null)&&(!strImsi.equalsIgnoreCase(""))){
											mObjTestInfo.setOutput(strImsi);
											Log.d(getString(R.string.app_name),"reflect IMSI of SIM2 is "+"\""+ strImsi+"\"");
											_bRet=true;
											break;
										}
									}
								}
							}
						}else{
							SubscriptionManager myManager = SubscriptionManager.from(mActivity); 
							List<SubscriptionInfo> myList = myManager.getActiveSubscriptionInfoList(); 
							Iterator myIter = myList.iterator(); 
							String SIM2_ICCID ;
							int SimSlot_Num ;
							SubscriptionInfo tmp  = null;
							// Takes the second active subscription if there is one, otherwise the
							// first. For example, with a single SIM in slot 1, the first entry is
							// used and passes because its slot index is 1.
							tmp =(SubscriptionInfo) myIter.next();
							if(myIter.hasNext())
								tmp =(SubscriptionInfo) myIter.next();
							SIM2_ICCID = tmp.getIccId();
							SimSlot_Num = tmp.getSimSlotIndex();
							Log.d(TAG,"SIM2 Slot : "+SimSlot_Num+"SIM 2 ICCID : "+SIM2_ICCID);
							if(SimSlot_Num == 1 && SIM2_ICCID!= null){
								mObjTestInfo.setOutput(SIM2_ICCID);
								_bRet=true;
								break;
							}
						}
					}else if(mObjTestInfo.getTestItem().equals("ModemBus_Test"))
						if(mTelMgr.getDeviceId()!=null){
							// Any non-null device id passes, even an empty one, whereas the IMSI
							// branches also reject empty strings.
							mObjTestInfo.setOutput(mTelMgr.getDeviceId());
							Log.d(getString(R.string.app_name),"DeviceId is "+ mTelMgr.getDeviceId());
							_bRet=true;
							break;
						}
					
					// Reached only when the read gave nothing usable; the increment also ends the
					// loop after one attempt.
					_iRetryCount++;
					
				} catch (Exception e) {
					e.printStackTrace();
					mObjTestInfo.setDescription(e.toString());
					Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());
					doFinishTest(getString(R.string.intent_extra_Fail));
					return;
				}
			}
			
			// An unrecognised test item name also lands in the Fail branch, since only a
			// successful read sets _bRet.
			if(_bRet){
				Log.d(getString(R.string.app_name),mObjTestInfo.getTestItem()+" PASS");
				doFinishTest(getString(R.string.intent_extra_Pass));
			}	
			else{
				mObjTestInfo.setDescription("Cannot get Telephony Information!");
				Log.e(getString(R.string.app_name),mObjTestInfo.getDescription());

				doFinishTest(getString(R.string.intent_extra_Fail));	
			}

		}
	}
	String TAG = "Telephony_Test";
	
	/**
	 * Reads subscription data on API 21 by binding to the "isub" system service directly. A
	 * RemoteException is ignored, which leaves an empty id list or INVALID_PHONE_ID.
	 */
	static class Sdk21SubscriptionManager {
		private static final long INVALID_SUB_ID = -1000;
		// Invalid id to indicate invalid phone id
		private static final int INVALID_PHONE_ID = -1000;
		
		public static long[] getActiveSubIdList() {
			long[] subId = null;
			try {
				ISub iSub = ISub.Stub.asInterface(
						ServiceManager.getService("isub"));
        
				if (iSub != null) {
					// The service returns int ids; they are widened to long to match the
					// long-based subscription calls used on this SDK.
					subId = java.util.Arrays.stream(iSub.getActiveSubIdList(false)).asLongStream().toArray();
				}
			} catch (RemoteException ex) {
				// ignore it
			}
			// Null is replaced by an empty array so callers can loop without a null check.
			if (subId == null) {
				subId = new long[0];
			}
			return subId;
		}
		
		public static int getPhoneId(long subId) {
			int phoneId = INVALID_PHONE_ID;
			// Ids at or below -1000 are rejected without a service call.
			if (!isValidSubId(subId)) {
				return phoneId;
			}
			try {
				ISub iSub = ISub.Stub.asInterface(
						ServiceManager.getService("isub"));
				if (iSub != null) {
					// The long id is narrowed back to int to match the service's signature.
					phoneId = iSub.getPhoneId((int) subId);
				}
			} catch (RemoteException ex) {
				// ignore it
			}
		return phoneId;
		}
		
		private static boolean isValidSubId(long subId) {
			return subId > INVALID_SUB_ID;
		}
	}
	
	/**
	 * Scales sizes to the screen height against a 640-pixel reference. At a height of 1280, the
	 * progress bar's bottom margin is round(1280*20/640) = 40 px and the text size is 1280*18/640
	 * = 36 px.
	 */
	private void initAutoUI(){
    	TextView tvDes = (TextView)mActivity.findViewById(R.id.textView);
    	ProgressBar progressBar = (ProgressBar)mActivity.findViewById(R.id.progressBar);

    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,
    	        RelativeLayout.LayoutParams.WRAP_CONTENT);
    	
    	params.setMargins(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height()*20/640.0F));
    	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	progressBar.setLayoutParams(params);

    	tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX,DATASET_SMMI.getScreen_Display_Height()*18/640.0F);		   	   	
    }
    
    /**
     * Fills the page footer, treating the item's button id as its 1-based position in the
     * dataset's test list. For example, button id 3 in a list of 10 gives index 2 and the page
     * text "3/10", and both arrows show the neighbouring item names. The first item hides
     * Previous, and the last shows DONE on Next. The buttons are made non-clickable, so they act
     * only as labels.
     */
    private void setFooterInfo(OBJ_TEST_INFO mObjTestInfo){

    	RelativeLayout rlFooter= (RelativeLayout)findViewById(R.id.footer);

    	TextView txtPage=(TextView) findViewById(R.id.txtPage);
    	Button btnPrevious=(Button) findViewById(R.id.btnPrevious);
    	Button btnNext=(Button) findViewById(R.id.btnNext);
    	ImageView imgPrevious=(ImageView)findViewById(R.id.previous);
    	ImageView imgNext=(ImageView)findViewById(R.id.next);

    	rlFooter.setVisibility(RelativeLayout.VISIBLE);
    	// Height is 48/640 of the screen height and bottom padding is 8/640, both rounded; at a
    	// height of 1280 that gives 96 and 16 px.
    	rlFooter.getLayoutParams().height=Math.round(DATASET_SMMI.getScreen_Display_Height()*48/640.0F);
    	rlFooter.setPadding(0, 0, 0, Math.round(DATASET_SMMI.getScreen_Display_Height()*8/640.0F));
    	txtPage.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(DATASET_SMMI.getScreen_Display_Height()*18/640.0F));
    	btnPrevious.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(DATASET_SMMI.getScreen_Display_Height()*18/640.0F));
    	btnNext.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(DATASET_SMMI.getScreen_Display_Height()*18/640.0F));
    	btnPrevious.setClickable(false);
    	btnNext.setClickable(false);

    	List<String> tmpTestItemList =  DATASET_SMMI.getTestItemList();
    	OBJ_TEST_ITEM tmpObjTestItem = null;

    	tmpObjTestItem = DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem());
    	if(tmpObjTestItem!=null){

    		int indexOfTestItem = tmpObjTestItem.getButtonID()-1;

    		txtPage.setText((indexOfTestItem+1)+"/"+tmpTestItemList.size()); 	
    		if(indexOfTestItem>0&&indexOfTestItem<(tmpTestItemList.size()-1)){
    			btnPrevious.setVisibility(RelativeLayout.VISIBLE);
    			btnNext.setVisibility(RelativeLayout.VISIBLE);
    			imgPrevious.setVisibility(ImageView.VISIBLE);
    			imgNext.setVisibility(ImageView.VISIBLE);

				// setText with an int loads the string resource named "TestItem_" plus the
				// neighbouring item's name.
				btnPrevious.setText(this.getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem-1),"string",this.getPackageName()));
    			btnNext.setText(this.getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem+1),"string",this.getPackageName()));
    		}else if(indexOfTestItem==0){
    			btnPrevious.setVisibility(RelativeLayout.INVISIBLE);
    			btnNext.setVisibility(RelativeLayout.VISIBLE);
    			imgPrevious.setVisibility(ImageView.INVISIBLE);
    			imgNext.setVisibility(ImageView.VISIBLE);

    			btnNext.setText(this.getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem+1),"string",this.getPackageName()));
    		}else if(indexOfTestItem==(tmpTestItemList.size()-1)){
    			btnPrevious.setVisibility(RelativeLayout.VISIBLE);
    			btnNext.setVisibility(RelativeLayout.VISIBLE);
    			imgPrevious.setVisibility(ImageView.VISIBLE);
    			imgNext.setVisibility(ImageView.VISIBLE);

    			btnPrevious.setText(this.getResources().getIdentifier("TestItem_"+tmpTestItemList.get(indexOfTestItem-1),"string",this.getPackageName()));
    			btnNext.setText(this.getString(R.string.TestAll_DONE));
    		} 
    	}
    }
	
}
