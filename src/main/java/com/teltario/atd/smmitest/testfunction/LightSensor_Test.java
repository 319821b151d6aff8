/*
 * Runs a light-sensor check as an Activity. It reads a comma-separated list of up to four integer
 * thresholds from the test info input, labels one on-screen row per threshold and hides the rows
 * it does not use. While the Activity is resumed it listens to the light sensor and posts each
 * reading to a Handler. The Handler checks the reading against the current step, where even steps
 * need a value above the threshold and odd steps a value below it, then ticks that row and moves
 * on. When every step passes, or on a setup error, the Fail button or destruction, doFinishTest
 * broadcasts the result and finishes, and its flag lets only the first outcome through.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.CheckItem;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.util.LinkedList;

public class LightSensor_Test extends Activity implements OnClickListener,
        SensorEventListener {

    /**
     * Reference to this Activity, used by the Handler and the helpers below.
     */
    private LightSensor_Test mActivity;
    private Intent mIntent;
    private TextView mTextView;

    private OBJ_TEST_INFO mObjTestInfo;
    /**
     * Result of comparing the latest reading with the current step's threshold; reset to false for
     * each message.
     */
    private boolean mmTestResultFlag;

    private SensorManager mSensorManager;
    private Sensor mLightSensor;
    /**
     * Latest sensor value, written in onSensorChanged and read later by mHandler.
     */
    private float mmADCvalue;
    /**
     * One threshold per step; its length is the number of steps the test needs.
     */
    private int[] mTestStepSpec;

    /**
     * The four row views in layout order; row i shows and ticks step i.
     */
    private LinkedList<CheckItem> itemPool = new LinkedList<CheckItem>();

    /**
     * Index of the step now awaited; steps can only be met in order.
     */
    private int mTestStep;
    /**
     * Set on the first doFinishTest call so that later calls send nothing.
     */
    private boolean bDoFinishTest = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            mActivity = this;

            mIntent = this.getIntent();
            // If the shared SMMI dataset check fails, the fail result is broadcast at once.
            if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
                mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
                mObjTestInfo.setDescription("init SMMI fail!");
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            }

            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
            mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);

            this.getActionBar().hide();
            setContentView(R.layout.halfauto_template);

            mActivity.findViewById(R.id.halfauto_template_Button_fail)
                    .setOnClickListener(this);

            mTextView = (TextView) mActivity
                    .findViewById(R.id.halfauto_template_TextView01);

            // Rows are added in screen order so that itemPool indexes line up with the step
            // indexes.
            itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl1), (ImageView) findViewById(R.id.imgWell1), (TextView) findViewById(R.id.halfauto_template_tv1)));
            itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl2), (ImageView) findViewById(R.id.imgWell2), (TextView) findViewById(R.id.halfauto_template_tv2)));
            itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl3), (ImageView) findViewById(R.id.imgWell3), (TextView) findViewById(R.id.halfauto_template_tv3)));
            itemPool.add(new CheckItem((RelativeLayout) findViewById(R.id.halfauto_template_rl4), (ImageView) findViewById(R.id.imgWell4), (TextView) findViewById(R.id.halfauto_template_tv4)));

            //Init Halfauto UI
            initHalfautoUI();

            /*
             input(SPEC): "OOOO,XXXX,OOOO,XXXX"
             */
            String[] token = mObjTestInfo.getInput().split(",");
            // More thresholds than rows cannot be shown, so the test fails straight away.
            if (token.length > itemPool.size()) {
                mObjTestInfo.setDescription("Number of Test Step must be equal to or smaller than "+itemPool.size());
                Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
                doFinishTest(getString(R.string.intent_extra_Fail));
            }else{
                // Example input "800,50,800,50" gives four steps: above 800, below 50, above 800,
                // below 50. A token that is not an integer throws and reaches the catch below as a
                // fail.
                mTestStepSpec = new int[token.length];
                int tmpIndex;
                for (tmpIndex = 0; tmpIndex < mTestStepSpec.length; tmpIndex++) {
                    mTestStepSpec[tmpIndex] = Integer.valueOf(token[tmpIndex]);
                    // Even indexes are bright-light steps, with the reading required above the
                    // threshold; odd indexes are dark steps, with the reading required below it.
                    if(tmpIndex%2 == 0){
                        itemPool.get(tmpIndex).getTextView().setText(getString(R.string.LightSensor_Test_Strong)+"("+getString(R.string.LightSensor_Test_LightSensor_ADC_more)+mTestStepSpec[tmpIndex]+")");
                    }else{
                        itemPool.get(tmpIndex).getTextView().setText(getString(R.string.LightSensor_Test_Weak)+"("+getString(R.string.LightSensor_Test_LightSensor_ADC_under)+mTestStepSpec[tmpIndex]+")");
                    }
                }

                // tmpIndex carries on from the number of steps, so with two thresholds rows 3 and
                // 4 are hidden.
                for(;tmpIndex<itemPool.size();tmpIndex++){
                    itemPool.get(tmpIndex).getRelativeLayout().setVisibility(View.INVISIBLE);
                }

                mTestStep = 0;

                // Only the sensor lookup happens here; listening starts in onResume.
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

                mTextView.setText(getString(R.string.LightSensor_Test_Change_environment));
            }

        } catch (Exception e) {
            mObjTestInfo.setDescription(e.toString());
            Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
            doFinishTest(getString(R.string.intent_extra_Fail));
        }
    }

    @Override
    protected void onDestroy() {
        // Sends Fail on destruction; if a result was already sent, doFinishTest's guard makes this
        // call do nothing.
        Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
        doFinishTest(getString(R.string.intent_extra_Fail));
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops readings while the Activity is not in front; onResume registers again, and
        // mTestStep keeps its progress in between.
        mSensorManager.unregisterListener(this);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // For TYPE_LIGHT, values[0] is the ambient light level in lux. It is kept in a field,
            // so the Handler sees whatever value is newest when it runs.
            mmADCvalue = event.values[0];
            // The message carries no data; handleMessage reads mmADCvalue instead.
            mHandler.sendMessage(mHandler.obtainMessage());
        }

    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once all steps are met, further readings are ignored while the Activity finishes.
            if(mTestStep < mTestStepSpec.length) {
                mTextView.setText(getString(R.string.LightSensor_Test_LightSensor_ADC)+mmADCvalue);
                mTextView.invalidate();

                mmTestResultFlag = false;
                // Only cases 0 to 3 exist, matching the four rows that onCreate allows.
                switch (mTestStep){
                    case 0:
                    case 2:
                        // The comparison is strict: with a threshold of 800, a reading of 800 does
                        // not pass and 801 does.
                        if(mmADCvalue > mTestStepSpec[mTestStep]) mmTestResultFlag = true;
                        break;
                    case 1:
                    case 3:
                        if(mmADCvalue < mTestStepSpec[mTestStep]) mmTestResultFlag = true;
                        break;
                }

                // A reading advances at most one step, so a single bright reading cannot satisfy
                // steps 0 and 2 together.
                if(mmTestResultFlag) {
                    itemPool.get(mTestStep).getTextView().setTextColor(Color.WHITE);
                    itemPool.get(mTestStep).getImageView().setVisibility(View.VISIBLE);
                    mTestStep++;

                    // The last step has passed, so Pass is reported.
                    if (mTestStep >= mTestStepSpec.length) {
                        Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
                        doFinishTest(getString(R.string.intent_extra_Pass));
                    }
                }

            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
     * Stores the result in the test info, broadcasts it as an intent built by COMMON_FUNC, then
     * finishes. Only the first call does this.
     */
    private void doFinishTest(String result) {
        if (bDoFinishTest == false) {
            bDoFinishTest = true;

            mObjTestInfo.setResult(result);
            Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
            mActivity.sendBroadcast(intent);

            mActivity.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every key, Back included, so the screen can only be left by a result or by the
        // Fail button.
        return true;
    }

    /**
     * Scales padding, margins and text sizes from a 360 by 640 reference to the display size held
     * in DATASET_SMMI. On a display 1280 high, for example, the top padding is 80 * 1280 / 640 =
     * 160 px.
     */
    private void initHalfautoUI() {
        //Finding UI
        Button btnFail = (Button) mActivity.findViewById(R.id.halfauto_template_Button_fail);
        TextView tvDes = (TextView) mActivity.findViewById(R.id.halfauto_template_TextView01);
        View vLine = mActivity.findViewById(R.id.halfauto_vLine);
        RelativeLayout rlHalfauto = (RelativeLayout) mActivity.findViewById(R.id.halfauto_template_RelativeLayout01);

        //set padding.
        rlHalfauto.setPadding(Math.round(24 * DATASET_SMMI.getScreen_Display_Width() / 360F),
                Math.round(80 * DATASET_SMMI.getScreen_Display_Height() / 640F),
                Math.round(24 * DATASET_SMMI.getScreen_Display_Width() / 360F),
                Math.round(20 * DATASET_SMMI.getScreen_Display_Height() / 640F));

        //set vLine Params
        RelativeLayout.LayoutParams vLineParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The divider height stays at a fixed 3 px and is not scaled like the margins.
        vLineParams.height = 3;
        vLineParams.setMargins(0, Math.round(20 * DATASET_SMMI.getScreen_Display_Height() / 640F), 0, Math.round(20 * DATASET_SMMI.getScreen_Display_Height() / 640F));
        vLineParams.addRule(RelativeLayout.BELOW, R.id.halfauto_template_TextView01);
        vLine.setLayoutParams(vLineParams);

        //set btnFail Params
        RelativeLayout.LayoutParams btnFailParams = new RelativeLayout.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        btnFailParams.height = Math.round(40 * DATASET_SMMI.getScreen_Display_Height() / 640F);
        btnFailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btnFail.setLayoutParams(btnFailParams);
        // The size is given in raw pixels so the scaled value applies directly; at 1280 high it is
        // 16 * 1280 / 640 = 32 px.
        btnFail.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * DATASET_SMMI.getScreen_Display_Height() / 640F);

        //set each item
        for(int i=0;i<itemPool.size();i++) {
            // Reuses the row's layout params from the XML and changes only the vertical margins,
            // which keeps its other rules.
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) itemPool.get(i).getRelativeLayout().getLayoutParams();
            relativeParams.setMargins(0, Math.round(15 * DATASET_SMMI.getScreen_Display_Height() / 640F), 0, Math.round(15 * DATASET_SMMI.getScreen_Display_Height() / 640F));
            itemPool.get(i).getRelativeLayout().setLayoutParams(relativeParams);

            itemPool.get(i).getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * DATASET_SMMI.getScreen_Display_Height() / 640F);
            itemPool.get(i).getTextView().setPadding(Math.round(15*DATASET_SMMI.getScreen_Display_Height()/640F),0,0,0);
        }

        //set tvDes
        tvDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * DATASET_SMMI.getScreen_Display_Height() / 640F);
    }

}
