/*
 * Runs a keyboard hardware test as an Activity. It first asks the operator to pick a SKU, then
 * draws an on-screen key panel from the model's keyboard config and checks physical key presses
 * against it. Picking a SKU posts a message to mHandler. The handler parses the config XML if
 * needed, builds MainLayout (whose myKeyboardView fills mKeyList and m_ButtonCheck) and gives it
 * focus so key events arrive. The second input token chooses between testing keys in list order
 * and testing them in any order; in list order a CAPS LED check screen can follow the last key.
 * Every exit goes through doFinishTest, which broadcasts the result once and finishes.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.OBJ_KEYBOARD_KEY;
import com.teltario.atd.smmitest.dataset.OBJ_KEYBOARD_ROW;
import com.teltario.atd.smmitest.xmlhandler.XML_MODEL_CONFIG_HANDLER;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own click listener for both the key panel's Fail button and the CAPS LED screen's
 * Pass and Fail buttons, so one onClick serves both screens.
 */
public class Keyboard_Test extends Activity implements View.OnClickListener{
	private Keyboard_Test mActivity;
	private TextView mTextView;
	private Intent mIntent;
	/**
	 * Test input split on ';': token 0 equal to 'NO_LED' turns off the CAPS LED step, and token 1
	 * containing 'NOT_SEQ' selects any-order testing; later reads of index 1 assume at least two
	 * tokens.
	 */
	private String[] mInputToken;
	/**
	 * Source of ids for created views; doKeyboardTest resets it to 0 before building the panel,
	 * and each created layout and key button takes the next value.
	 */
	private int mViewIdCount;
	private OBJ_TEST_INFO mObjTestInfo;

	private MainLayout mMainLayout;
    /**
     * Key the operator must press next in sequential mode, advanced through mKeyListItor past keys
     * whose disable flag isn't "0".
     */
    private OBJ_KEYBOARD_KEY mTestingKey;
    /**
     * Shared by doKeyboardTest and dispatchKeyEventPreIme, so sequential mode resumes from where
     * the last matched key left off.
     */
    private Iterator <OBJ_KEYBOARD_KEY> mKeyListItor;
    /**
     * Id of the Fail button on the key screen; onClick matches it.
     */
    private final int mFailBtnId = 0;
    /**
     * Filled in drawing order by create_KB_Key, one entry per drawn key, disabled ones included.
     */
    private List <OBJ_KEYBOARD_KEY> mKeyList = new LinkedList<OBJ_KEYBOARD_KEY>();
    /**
     * Drawn key buttons packed from index 0 with no gaps; the first null slot marks the end for
     * the any-order all-tested scan.
     */
    private Button[] m_ButtonCheck;
    private boolean hasCapLED = true;
    /**
     * Set by the first doFinishTest call so later calls, such as the one in onDestroy after a
     * Pass, neither change nor resend the result.
     */
    private boolean bDoFinishTest = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			mActivity = this;
			mIntent = mActivity.getIntent();
			String[] strSKUs = {"US", "UK", "JAPAN"};
			// The dialog can't be dismissed by back or an outside touch, so the test only goes on
			// once a SKU is picked; onCreate continues right after show() without waiting.
			AlertDialog myDialog = new AlertDialog.Builder(mActivity)
			.setTitle(getString(R.string.Keyboard_Test_Choose_SKU))
			.setItems(strSKUs, new DialogInterface.OnClickListener() {
			
				@Override
					public void onClick(DialogInterface dialog, int which) {
						// The SKU is stored in the shared dataset before the handler message
						// triggers doKeyboardTest.
						DATASET_SMMI.setSKU(strSKUs[which]);
						Log.d(getString(R.string.app_name), "SKU is " + DATASET_SMMI.getSKU());
						// Posting through mHandler runs doKeyboardTest on a later main-thread pass
						// rather than inside the dialog callback.
						mHandler.sendMessage(mHandler.obtainMessage());
					}
			})
			.setCancelable(false)
			.create();
			myDialog.setCanceledOnTouchOutside(false);
			myDialog.show();
			//將keyboard的相關資訊清空先
	           DATASET_SMMI.setKeyboardInfo(null);
	   		//解析xml檔案前先檢查DATASET_SMMI是否已經初始過了
			if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
				// Test info is still parsed on this path so doFinishTest has an object to record
				// the Fail on.
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}else{
				mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mActivity.setTitle(mObjTestInfo.getTestItem());
				// For example 'NO_LED;NOT_SEQ' gives ['NO_LED', 'NOT_SEQ'], which drops the CAPS
				// LED step and selects any-order testing.
				mInputToken = mObjTestInfo.getInput().split(";");
				
				m_ButtonCheck = new Button[128];
				
				if(mInputToken[0].equals("NO_LED")){
					hasCapLED = false;
				}
			}
		}catch(Exception e){
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			// Any exception during setup ends the test as Fail with the exception text as the
			// description.
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Zero for both animations turns off the transition animation when the activity leaves the
		// foreground.
		overridePendingTransition(0, 0);
	}
	
    @Override
	protected void onDestroy() {
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		// Leaving without a result reports Fail; once a result was sent, doFinishTest's flag makes
		// this call do nothing.
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}  	

    /**
     * Created on the main thread; its only message comes from the SKU dialog.
     */
    Handler mHandler = new Handler(){
    	@Override
    	 public void handleMessage(Message msg){
    		super.handleMessage(msg);
    		
    	    doKeyboardTest();
    	  	// mMainLayout stays null when doKeyboardTest returns early on a missing or unparsable
    	  	// config.
    	  	if(mMainLayout != null){
            	//將focus傳遞給layout來接這key evnet
            	mMainLayout.requestFocus();
    	    }
    	
    	}
    };
 
	@Override
	public void onClick(View v) {
		switch(v.getId()){            
        	case R.id.manual_template_Button_pass:{                   
        		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
				doFinishTest(getString(R.string.intent_extra_Pass));
				break;
        	}               
        	case R.id.manual_template_Button_fail:{
        		mObjTestInfo.setDescription("Fail button is pressed when Keyboard CAP LED is testing!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
        		break;
        	}
        	//0是按鍵畫面上fail按鈕的id
        	case mFailBtnId:{
        		// In sequential mode the description names the key that was awaited; any-order
        		// mode has no single current key.
        		if(!mInputToken[1].contains("NOT_SEQ")){
        			mObjTestInfo.setDescription("Fail button is pressed when Keyboard:" + mTestingKey.getLabel() + " is testing!");
        		}else{
        			mObjTestInfo.setDescription("Fail button is pressed!");
        		}
				
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
        		break;
        	}    
        	// The Start button is hidden on the LED screen, so this case does nothing.
        	case (R.id.manual_template_Button_start):{
        		break;
        	}
		}
	}

	void doKeyboardTest(){
		//如果dataset_smmi中的keyboard info是null，表示還未解析keyboard的xml檔案
		if(DATASET_SMMI.getKeyboardInfo() == null){
	        // Path comes from the package name and model name, e.g. model 'X1' gives
	        // /data/data/<package>/files/[X1]-config.xml.
	        String path_script = "/data/data/" + mActivity.getString(R.string.smmitest_package_name) + "/files/[" +
	        DATASET_SMMI.getModelName()+ "]-config.xml";
	        File file_script = new File(path_script);
	        if(!file_script.exists()){
	        	Log.e(mActivity.getString(R.string.app_name), "Cannot find " + path_script);
	    		mObjTestInfo.setDescription("Cannot find " + path_script);
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
                return;
	        }
	        XML_MODEL_CONFIG_HANDLER tmpXml_MC_Handler = new XML_MODEL_CONFIG_HANDLER();
	        // myKeyboardView reads the keyboard info back from DATASET_SMMI, so a successful parse
	        // must leave it set.
	        if(!tmpXml_MC_Handler.ParseKeyboard(file_script)){
	        	Log.e(mActivity.getString(R.string.app_name), "Parse " + path_script + " Fail!!");
	    		mObjTestInfo.setDescription("Parse " + path_script + " Fail!!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
                return;
	        }
		}
        
        // Ids restart at 0 on each build; the MainLayout constructor on the next line assigns ids
        // to its layouts and key buttons before the text view below takes its id.
        mViewIdCount = 0;
    	mMainLayout = new MainLayout(mActivity);
    	setContentView(mMainLayout);
    	// Width is the dataset's display width in pixels; height fills the parent.
    	mMainLayout.setLayoutParams(new FrameLayout.LayoutParams(DATASET_SMMI.getScreen_Display_Width(), FrameLayout.LayoutParams.FILL_PARENT));
    	//設定focus才能接key event
    	mMainLayout.setFocusable(true);
    	mMainLayout.setFocusableInTouchMode(true);
    	
    	mTextView = new TextView(mActivity);
        // Pre-increment skips the next free value, so the text view's id is two above the last id
        // the panel used.
        mTextView.setId(++mViewIdCount);
        mTextView.setText(getString(R.string.layout_now_testing));
        mTextView.setTextSize(36);
        mTextView.setTextColor(Color.YELLOW);
        mTextView.setShadowLayer(1,1,1, Color.DKGRAY);
        RelativeLayout.LayoutParams reLayoutLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        reLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        reLayoutLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mMainLayout.addView(mTextView, reLayoutLP);
        
        Button failBtn = new Button(mActivity);
    	failBtn.setId(mFailBtnId);
    	failBtn.setText("Fail");
    	failBtn.setTextColor(Color.RED);
    	failBtn.setTextSize(42);
    	failBtn.setTypeface(Typeface.SERIF, Typeface.BOLD);
    	// Not focusable, so focus stays on mMainLayout and key events keep reaching
    	// dispatchKeyEventPreIme.
    	failBtn.setFocusable(false);
    	failBtn.setShadowLayer(1,1,1, Color.WHITE);
    	failBtn.setOnClickListener(mActivity);
    	RelativeLayout.LayoutParams reLayoutLP1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        reLayoutLP1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        reLayoutLP1.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	mMainLayout.addView(failBtn, reLayoutLP1);
    	
    	// The iterator is taken only after the panel has filled mKeyList, so it covers every drawn
    	// key.
    	mKeyListItor = mKeyList.iterator();
    	
    	//如果不是有NOT_SEQ，就把第一個不是disable的key取出來顯示給使用者要測試哪一個按鍵
    	if(!mInputToken[1].contains("NOT_SEQ")){
    		// Stops at the first key whose disable flag is "0", consuming disabled keys; if none
    		// is enabled, mTestingKey ends as the last key and the 'now testing' text stays.
    		while(mKeyListItor.hasNext()){
        		mTestingKey = mKeyListItor.next();
        		if(mTestingKey.getDisable().equalsIgnoreCase("0")){
        			mTextView.setText(getString(R.string.Keyboard_Test_Testing_Key) + mTestingKey.getLabel());
        			break;
        		}
        	}
    	}
   	}

	
	
/**
 * Root of the key screen; it holds focus so it sees hardware key events before the input method
 * does.
 */
private class MainLayout extends RelativeLayout{
	private Context mContext;
	private Button mBtn_KeyTesting;
	

	public MainLayout(Context context){
		super(context);
		mContext = context;
		LinearLayout lrLayout = new LinearLayout(mContext);
		lrLayout.setId(mViewIdCount++);
		lrLayout.setOrientation(LinearLayout.VERTICAL);
		lrLayout.setBackgroundColor(Color.DKGRAY);
		// Constructing myKeyboardView draws the whole panel and fills mKeyList and m_ButtonCheck
		// as a side effect.
		lrLayout.addView(new myKeyboardView(context), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams reLayoutLP = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		reLayoutLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(lrLayout, reLayoutLP);
	}
	
    /**
     * Both branches return true, so every key event is consumed here.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event){
    	Log.d(getString(R.string.app_name), "KeyCode=" + event.getKeyCode());
 		
    	//若有NOT_SEQ就把全部key都亮燈，按到哪個就關掉哪個，全部按過就pass該測項
        if(!mInputToken[1].contains("NOT_SEQ")){
        	//按鍵有抬起就判斷是哪一個按鍵
        	if(event.getAction() == KeyEvent.ACTION_UP){
        		// Only the key-up of the awaited key counts; other keys and key-down events are
        		// ignored. getCode holds the Android key code as decimal text, e.g. "29" for
        		// KEYCODE_A.
        		if(event.getKeyCode() == Integer.parseInt(mTestingKey.getCode())){
        			// The button is found by the id create_KB_Key stored and hidden to mark the
        			// key done.
        			mActivity.findViewById(mTestingKey.getButtonID()).setVisibility(View.INVISIBLE);
        			boolean hasFound = false;
        				// Continues the shared iterator to the next enabled key.
        				while(mKeyListItor.hasNext()){
        					mTestingKey = mKeyListItor.next();
                			//沒有被disable的才顯示給使用者按
                			if(mTestingKey.getDisable().equalsIgnoreCase("0")){
                				hasFound = true;
                				mTextView.setText(getString(R.string.Keyboard_Test_Testing_Key) + mTestingKey.getLabel());
                				break;
                			}
                		}
        			// No enabled key is left, as at the end of the list.
        			if(!hasFound){
        				// Without NO_LED the test moves to the CAPS LED screen, where the
        				// operator's Pass or Fail press gives the result.
        				if (hasCapLED == true) {
        					showKeyboardCAPLEDTestActivity();
        				} else {
        					Log.d(getString(R.string.app_name), "total keys tested pass!");
        					doFinishTest(getString(R.string.intent_extra_Pass));
        				}
        			}
        		}
        	}
        //如果input有填NOT_SEQ就走這個case
        }else if(event.getAction() == KeyEvent.ACTION_UP){
        	       // Any-order mode: the first key in mKeyList with a matching code is hidden;
        	       // unmatched codes still reach the all-tested check.
        	       mBtn_KeyTesting = getButtonByKeyCode(event.getKeyCode());
	        	// 找到對應的按鍵就將按鍵隱藏
	    	    if (mBtn_KeyTesting != null) {
	    			// Disabling and hiding marks the key tested; pressing it again finds the same
	    			// hidden button.
	    			mBtn_KeyTesting.setEnabled(false);
	    			mBtn_KeyTesting.setVisibility(View.INVISIBLE);
	    		}
	        	boolean bAllTested = true;
	        	int  nIndex = 0;
	        	// A key counts as untested while its button isn't INVISIBLE; disabled keys start
	        	// hidden and never block a Pass. Example: three buttons with the second still
	        	// visible give bAllTested false at nIndex 1.
	        	while(m_ButtonCheck[nIndex] != null ){
	        		if(m_ButtonCheck[nIndex].getVisibility() != View.INVISIBLE) {
	        			bAllTested = false;
	        			break;
	        		}
	        		++nIndex;
	        	}
	        	

	        	// Any-order mode passes directly, without the CAPS LED step.
	        	if(bAllTested) {
	        		doFinishTest(getString(R.string.intent_extra_Pass));
	        	}
	   return true;
        }
    	return true;
 	
    }

}

//畫出按鍵的panel
private class myKeyboardView extends LinearLayout{
	private Context mContext;
	/**
	 * Next free slot in m_ButtonCheck; each row advances it by its own key count.
	 */
	private int buttoncheck_offset = 0;

	
	public myKeyboardView(Context context){
		super(context);
		mContext = context;
        
        //先設定keyboard在螢幕上的layout id
        setId(mViewIdCount++);
        // The keyboard layout's id is written back into the shared dataset.
        DATASET_SMMI.getKeyboardInfo().setLayoutID(getId());
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.DKGRAY);
    	setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	//一個row代表一個layout，一個row裡面再放child key
        for(int index = 0; index < DATASET_SMMI.getKeyboardInfo().getAllRowList().size() ; index++){
        	//先從dataset_smmi中取出目前的row放進testingrow，再把testingrow丟給下方的create_KB_Row
        	DATASET_SMMI.getKeyboardInfo().setTestingRow(DATASET_SMMI.getKeyboardInfo().getAllRowList().get(index));
        	// Each top-level row is set as the dataset's testing row first, because create_KB_Row
        	// and create_KB_Key read it for ids and for size fallbacks.
        	addView(create_KB_Row(DATASET_SMMI.getKeyboardInfo().getTestingRow()), 
        			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        
	}
//一個row會產生一個layout而不是每個key都是一個layout
	//會傳進來一個OBJ_KEBOARD_ROW，最後回傳一個layout，之後會被加進上一層的view裡面
	private LinearLayout create_KB_Row(OBJ_KEYBOARD_ROW kb_row){
		//一個row放一個linearlayout裡面
		LinearLayout lrLayout =new LinearLayout(mContext);
		// Recorded on the current testing row, which the caller set to kb_row.
		lrLayout.setId(mViewIdCount++);
		DATASET_SMMI.getKeyboardInfo().getTestingRow().setLayoutID(lrLayout.getId());
    	// 'Vertical' in any letter case stacks the row's contents; any other value lays them out
    	// horizontally.
    	if(kb_row.getOrientation().equalsIgnoreCase("Vertical")){
    		lrLayout.setOrientation(LinearLayout.VERTICAL);
    	}else{
    		lrLayout.setOrientation(LinearLayout.HORIZONTAL);
    	}
    	lrLayout.setGravity(Gravity.CENTER);
    	lrLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
          	
        	//一個row有k個key
        	for(int index = 0; index < kb_row.getChildKeyList().size() ; index++){
        		//把一個kb_row中的一個key放進DATASET_SMMI.getKeyboardInfo().getTestingRow()後立即用create_KB_Key畫出來
        		DATASET_SMMI.getKeyboardInfo().getTestingRow().setTestingKey(kb_row.getChildKeyList().get(index));
        		// Slot is offset plus index, e.g. after a 10-key row the next row's first key
        		// lands in slot 10.
        		m_ButtonCheck[buttoncheck_offset + index] = create_KB_Key(DATASET_SMMI.getKeyboardInfo().getTestingRow().getTestingKey());
        		lrLayout.addView(m_ButtonCheck[buttoncheck_offset + index],new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        	}
        	// Advanced before recursing, so child rows fill the slots after this row's keys.
        	buttoncheck_offset +=  kb_row.getChildKeyList().size();
        	
        	//一個row有k個childrow
        	for(int index = 0; index < kb_row.getChildRowList().size() ; index++){
        		//一個row存到testingrow
        		DATASET_SMMI.getKeyboardInfo().setTestingRow(kb_row.getChildRowList().get(index));
        		//遞迴畫出child row
        		lrLayout.addView(create_KB_Row(DATASET_SMMI.getKeyboardInfo().getTestingRow()), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        	}
		//回傳一個layout res上去
		return lrLayout;
	}
	/**
	 * Relies on the caller having set the dataset's testing row and that row's testing key to the
	 * key being drawn.
	 */
	private Button create_KB_Key(OBJ_KEYBOARD_KEY kb_key){
		Button btn = new Button(mContext);
		//每加完一個view都要ID++，確保不會重複ID
	    btn.setId(mViewIdCount++);
	    //把testingkey中的id設成button的id並加入測試清單
		DATASET_SMMI.getKeyboardInfo().getTestingRow().getTestingKey().setButtonID(btn.getId());
	    // Every key, disabled ones included, joins mKeyList in drawing order, which is the
	    // sequential test order.
	    mKeyList.add(DATASET_SMMI.getKeyboardInfo().getTestingRow().getTestingKey());
		btn.setText(kb_key.getLabel());
        btn.setTypeface(Typeface.SERIF, Typeface.BOLD);
        btn.setShadowLayer(1,1,1, Color.WHITE);
        btn.setFocusable(false);
        btn.setClickable(false);
        
        //如果disable = 1就直接set invisible
        if(kb_key.getDisable().equals("1")){
        	// Hidden from the start, so the any-order check treats disabled keys as already
        	// tested.
        	btn.setVisibility(View.INVISIBLE);
        }
        
        //設定text的大小, 優先順序是key@labelsize > keyboard@allkeylabelsize
        if(kb_key.getLabelSize() != null){
        	// Parsed as an integer and applied in the default text unit, sp.
        	btn.setTextSize(Integer.parseInt(kb_key.getLabelSize()));
        }else{
        	btn.setTextSize(DATASET_SMMI.getKeyboardInfo().getAllLabelSize());
        }

        //先看key有沒有key width, 沒有就由row帶
        if(kb_key.getKeyWidth() != null){
        	//key@keywidth > row@keywidth > keyboard@keywidth
        	btn.setWidth(Integer.parseInt(kb_key.getKeyWidth()));
        }else if(DATASET_SMMI.getKeyboardInfo().getTestingRow().getKeyWidth()!= null){
        	//key沒定義, row有定義
        	btn.setWidth(Integer.parseInt(DATASET_SMMI.getKeyboardInfo().getTestingRow().getKeyWidth()));
        }else{
        	//key跟row都沒定義就用keyboard的
        	btn.setWidth(DATASET_SMMI.getKeyboardInfo().getAllKeyWidth());
        }

        // Same key, then row, then keyboard fallback as width; the row is the current testing row,
        // so keys in a child row use that child row's values.
        if(kb_key.getKeyHeight() != null){
        	//key@keyheight > row@keyheight > keyboard@keyheight
        	btn.setHeight(Integer.parseInt(kb_key.getKeyHeight()));
        }else if(DATASET_SMMI.getKeyboardInfo().getTestingRow().getKeyHeight() != null){
        	btn.setHeight(Integer.parseInt(DATASET_SMMI.getKeyboardInfo().getTestingRow().getKeyHeight()));
        }else{
        	btn.setHeight(DATASET_SMMI.getKeyboardInfo().getAllKeyHeight());
        }
		return btn;
	}
   }
	/**
	 * Runs at most once: records the result, broadcasts the test info built from it and closes the
	 * activity.
	 */
	private void doFinishTest(String result) {
		if (!bDoFinishTest) {
			bDoFinishTest = true;
			mObjTestInfo.setResult(result);
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
			mActivity.sendBroadcast(intent);
			mActivity.finish();
		}
	}

   /**
    * Replaces the key panel with the manual template; the operator checks the CAPS LED and answers
    * with Pass or Fail, handled in onClick.
    */
   public void showKeyboardCAPLEDTestActivity() {
		setContentView(R.layout.manual_template);
		initUI();
		(mActivity.findViewById(R.id.manual_template_Button_start)).setVisibility(View.INVISIBLE);
		(mActivity.findViewById(R.id.manual_template_Button_pass)).setOnClickListener(mActivity);
		(mActivity.findViewById(R.id.manual_template_Button_fail)).setOnClickListener(mActivity);
		TextView tmpTextView = (TextView) mActivity.findViewById(R.id.manual_template_TextView01);
		tmpTextView.setVisibility(View.VISIBLE);
		tmpTextView.setText(getString(R.string.Keyboard_Test_CheckCaps_LEDcanLight));
	}
	/**
	 * Scales paddings and sizes from a 360x640 reference to the dataset's display size.
	 */
	private void initUI() {
		Button btnFail = (Button) mActivity.findViewById(R.id.manual_template_Button_fail);
		Button btnPass = (Button) mActivity.findViewById(R.id.manual_template_Button_pass);
		Button btnStart = (Button) mActivity.findViewById(R.id.manual_template_Button_start);
		TextView tvDes = (TextView) mActivity.findViewById(R.id.manual_template_TextView01);
		RelativeLayout rlManual = (RelativeLayout) mActivity.findViewById(R.id.manual_template_RelativeLayout01);
		
		// 設定layout_margin, btnFail, btnStart, btnpass之間的距離
		rlManual.setPadding(
				Math.round(24*DATASET_SMMI.getScreen_Display_Width()/360.0F), 0,
				Math.round(24*DATASET_SMMI.getScreen_Display_Width()/360.0F), 
				Math.round(20*DATASET_SMMI.getScreen_Display_Height()/640.0F));

		// Example: a 1280-pixel-high display gives round(80*1280/640) = 160 pixels of top padding.
		tvDes.setPadding(0, Math.round(80 * DATASET_SMMI.getScreen_Display_Height() / 640.0F), 0, 0);
		btnFail.setHeight(Math.round(40 * DATASET_SMMI.getScreen_Display_Height() / 640.0F));
		btnPass.setHeight(Math.round(40 * DATASET_SMMI.getScreen_Display_Height() / 640.0F));
		// Example: a 720-pixel-wide display gives round(142*720/360) = 284 pixels; the description
		// text below is sized in raw pixels, e.g. 18*1280/640 = 36 px.
		btnFail.setWidth(Math.round(142 * DATASET_SMMI.getScreen_Display_Width() / 360.0F));
		btnPass.setWidth(Math.round(142 * DATASET_SMMI.getScreen_Display_Width() / 360.0F));
		// 設定tvDes的字體大小
		tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.valueOf(18 * DATASET_SMMI.getScreen_Display_Height()) / 640);
	}
	
	
	//依keycode找出對應的按鍵
	private Button getButtonByKeyCode(int keycode){
		// Compares the decimal string with each key's code text; the first match in list order
		// wins, and null is returned when none matches.
		String strKeyCode = String.valueOf(keycode);
		Iterator<OBJ_KEYBOARD_KEY> itorKeyList = mKeyList.iterator();
		Button button = null;
		while(itorKeyList.hasNext()){
			OBJ_KEYBOARD_KEY objKey = itorKeyList.next();
			if (objKey.getCode().equals(strKeyCode)) {
				// 找到符合DeviceKey（.xml裡面）的按鍵
				button = (Button)mActivity.findViewById(objKey.getButtonID());
				break;
			}
		}
		return button;
	}		
}
