/*
 * Runs an accelerometer check that passes once the device has been tilted so each of the six axis
 * directions (x+, x-, y+, y-, z+, z-) has read beyond a threshold of 9. onCreate builds the layout
 * and the drawing view, and the sensor listener is registered in onResume and removed in onPause.
 * onSensorChanged maps each reading to screen axes using the display rotation, adds every
 * direction reached to the shared status set and redraws the view, which colours those points. The
 * first of a pass, the fail button, an exception or onDestroy makes doFinishTest broadcast its
 * result; later calls do nothing.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.util.HashSet;

/**
 * The activity itself receives both the accelerometer callbacks and the fail-button click, so
 * every path to a result runs on this one object.
 */
public class GSensor_Test extends Activity implements
		SensorEventListener, View.OnClickListener {

	private GSensor_Test mActivity;

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;

	private OBJ_TEST_INFO mObjTestInfo;
	private Intent mIntent;

	/**
	 * The gravity fields hold the latest remapped reading in m/s². Because gravity is about 9.81,
	 * a threshold of 9 is crossed only when an axis points nearly straight up or down.
	 */
	private float gravity_x = 0, gravity_y = 0, gravity_z = 0, threadhold = 9;
	/**
	 * Matches the six labels onSensorChanged can add, so the status set reaches this size only
	 * when every direction has been seen.
	 */
	private final int MAXPOINT = 6;
	private Button btnFail;

	private final int BtnID = 333;
	
	private MyGsensorView mGsensorView;
	private boolean hasTestPass = false;
	
	/**
	 * Set by the first doFinishTest call so that only one result is ever broadcast.
	 */
	private boolean bDoFinishTest = false;

	/**
	 * Field initializers run before onCreate, so this uses the screen height DATASET_SMMI holds at
	 * construction: 10 px per 640 px of height, e.g. 1280 gives 20.
	 */
	private float radious = 10*(float)DATASET_SMMI.getScreen_Display_Height()/(float)640;

	/**
	 * A set, so holding a tilt or repeating it never adds a label twice and the size counts
	 * distinct directions only.
	 */
	private HashSet<String> status = new HashSet<String>();

	/**
	 * Read once in onCreate; a rotation after start is not reflected in the axis mapping.
	 */
	private int nDefaultDisplayRotation = Surface.ROTATION_0;

	// The Main
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			mActivity = GSensor_Test.this;

			mIntent = getIntent();

			if (!DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
				// The test info is parsed here as well, so the failure description has an object
				// to go on before the main parse below.
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}

			// set screen orientation
			mActivity.setRequestedOrientation(DATASET_SMMI
					.getScreen_Orientation());

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			nDefaultDisplayRotation = wm.getDefaultDisplay().getRotation();

			/* set full screen mode */
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// get Test Item Info Object
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);

			// hide ActionBar
			mActivity.getActionBar().hide();

			/********************************************************************************************
			/ init your object here
			/********************************************************************************************/
			setContentView(R.layout.gsensor);

			// Must follow setContentView, because initKeypadUI looks the fail button up in the
			// inflated layout.
			initKeypadUI();

			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			// Only looked up here; onResume registers the listener, which always runs after
			// onCreate, so the view exists before the first event arrives.
			mAccelerometer = mSensorManager
			.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			btnFail = (Button) findViewById(R.id.btn_gsensor_fail);
			btnFail.setOnClickListener(mActivity);

			mGsensorView = new MyGsensorView(this ,this);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.gsensor_layout_id);
			layout.addView(mGsensorView);

		} // end try

		catch (Exception e) {
			// Any setup failure ends the test as Fail, with the exception text as its description.
			e.printStackTrace();
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}

	} // end onCreate

	@Override
	protected void onDestroy() {
		Log.d(getString(R.string.app_name), "onDestroy");
		// A test that already passed or failed keeps that result, because the doFinishTest guard
		// ignores this call; only an activity destroyed before any result reports Fail here.
		doFinishTest(getString(R.string.intent_extra_Fail));
		super.onDestroy();
	}// end onDestroy

	@Override
	protected void onPause() {

		// Unregistering stops sensor events while the activity is not in front; onResume registers
		// the listener again.
		super.onPause();
		// Make sure we unregister.
		mSensorManager.unregisterListener(this);

	}// end onPause

	@Override
	protected void onResume() {

		super.onResume();
		// Register listener
		mSensorManager.registerListener(this, mAccelerometer,SensorManager.SENSOR_DELAY_NORMAL);

	}// end onResume

	// Button Event Listener
	@Override
	public void onClick(View v) {
		try {
			// Only the fail button is handled; clicks on other views fall through and do nothing.
			switch (v.getId()) {
			// User Test
			case R.id.btn_gsensor_fail:
				//手動設為失敗
				mObjTestInfo.setDescription("Fail button is pressed!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				break;
			}
		} // try
		catch (Exception e) {
			e.printStackTrace();
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}

	}// end onClick

	// required by SensorEventListener
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// map sensor axes to screen axes according to the display rotation
		switch (nDefaultDisplayRotation) {
		case Surface.ROTATION_90:
			gravity_x = -event.values[1];
			gravity_y = event.values[0];
			break;

		case Surface.ROTATION_180:
			gravity_x = -event.values[0];
			gravity_y = -event.values[1];
			break;

		case Surface.ROTATION_270:
			gravity_x = event.values[1];
			gravity_y = -event.values[0];
			break;

		default:
			gravity_x = event.values[0];
			gravity_y = event.values[1];
			break;
		}
		// Rotating about the screen normal leaves z unchanged, so it is copied with no remapping.
		gravity_z = event.values[2];
		// Each of the six checks is independent and only ever adds a label; for example, gravity_x
		// = 9.5 adds x+ and requests a redraw.
		if (gravity_x > threadhold) {
			status.add("x+");
			mGsensorView.invalidate();
		}
		if (gravity_x < -threadhold) {
			status.add("x-");
			mGsensorView.invalidate();
		}
		if (gravity_y > threadhold) {
			status.add("y+");
			mGsensorView.invalidate();
		}
		if (gravity_y < -threadhold) {
			status.add("y-");
			mGsensorView.invalidate();
		}
		if (gravity_z > threadhold) {
			status.add("z+");
			mGsensorView.invalidate();
		}
		if (gravity_z < -threadhold) {
			status.add("z-");
			mGsensorView.invalidate();
		}

		Log.d(getString(R.string.app_name), "("+gravity_x+","+gravity_y+","+gravity_z+")");

		// Events arriving after the pass call doFinishTest again, but the guard turns those calls
		// into no-ops.
		if(status.size() == MAXPOINT){
			Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem()
					+ " PASS");
			hasTestPass = true;
			doFinishTest(getString(R.string.intent_extra_Pass));
		}

	}// end onsensorCHange

	/**
	 * Stores the result in the test info, turns it into an intent through COMMON_FUNC, broadcasts
	 * it and closes the activity.
	 */
	private void doFinishTest(String result){
		if(!bDoFinishTest){
			bDoFinishTest = true;
			mObjTestInfo.setResult(result);
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity,mObjTestInfo);
			mActivity.sendBroadcast(intent);
			mActivity.finish();
		}
	}

	/**
	 * Every key is consumed, so Back and other keys cannot leave the test; only a result closes
	 * it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Sizes the fail button against a 360x640 reference. On a 720x1280 screen, for example, the
	 * side margins are 48 px, the top margin 32 px, the height 80 px and the text size 32 px.
	 */
	private void initKeypadUI() {
		Button btnFail = (Button) mActivity
				.findViewById(R.id.btn_gsensor_fail);

		RelativeLayout.LayoutParams params_btnFail = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		params_btnFail.setMargins(Math.round(DATASET_SMMI
				.getScreen_Display_Width() * 24 / 360.0F), Math.round(DATASET_SMMI
				.getScreen_Display_Height() * 16 / 640.0F),
				Math.round(DATASET_SMMI.getScreen_Display_Width() * 24 / 360.0F),
				Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F));
		params_btnFail.height = Math.round(DATASET_SMMI
				.getScreen_Display_Height() * 40 / 640.0F);
		params_btnFail.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnFail.setLayoutParams(params_btnFail);

		btnFail.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DATASET_SMMI
				.getScreen_Display_Height() * 16 / 640.0F));
	}//end initkeypadUI()

	/**
	 * Draws the three axes, six target points and their labels, reading the activity's status set
	 * to colour the points already reached.
	 */
	private class MyGsensorView extends View{
		private Paint paint = new Paint();
		private DisplayMetrics metrics ;
		private int statusBarHeight;
		private int btnHeight ;
		private Path path;
		private PathEffect effects;

		public MyGsensorView(Context context ,Activity activity){
			super(context);
			paint.setStrokeWidth(3);

			metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Log.d(getString(R.string.app_name),"metrics.height = "+metrics.heightPixels);
			Log.d(getString(R.string.app_name),"metrics.width = "+ metrics.widthPixels);
			// The status-bar height is computed and logged, then forced to 0, so the drawing area
			// is the full display height minus btnHeight.
			statusBarHeight = (int) Math.ceil(25 * mActivity.getResources().getDisplayMetrics().density);
			Log.d(getString(R.string.app_name),"statusBarHeight = " + statusBarHeight);
			statusBarHeight = 0;
			// 76/640 of the screen height is held back for the button, e.g. 152 px on 1280; the
			// axes then cross halfway up the remaining height.
			btnHeight = Math.round(DATASET_SMMI.getScreen_Display_Height() * 76 / 640.0F);
			path = new Path();
			// Dashes of 50 px on and 50 px off, used for the half of the z axis that runs from the
			// centre to the z- point.
			effects =  new DashPathEffect(new float[] { 50, 50, 50, 50 },1);

		}
		@Override
		protected void onDraw(Canvas canvas) {
			try{
				System.out.println("draw Canvas");
				super.onDraw(canvas);
				paint.setColor(getResources().getColor(R.color.ced6f5a));
				// The centre coordinates use int arithmetic, so an odd drawing-area height is
				// rounded down to a whole pixel.
				canvas.drawLine(0,(metrics.heightPixels-statusBarHeight-btnHeight)/2,
						metrics.widthPixels,(metrics.heightPixels-statusBarHeight-btnHeight)/2, paint);// x axis

				paint.setColor(getResources().getColor(R.color.ce5af48));
				canvas.drawLine(metrics.widthPixels/2,0,metrics.widthPixels/2,
						metrics.heightPixels-statusBarHeight-btnHeight, paint);// y axis

				paint.setColor(getResources().getColor(R.color.c3f8cc2));
				// The z axis is drawn as a diagonal: solid from the z+ point at the lower left to
				// the centre, then as a dashed path from the centre to the z- point at the upper
				// right.
				canvas.drawLine(0+DATASET_SMMI.getScreen_Display_Width()*50/360.0F,
						(metrics.heightPixels-statusBarHeight-btnHeight)-DATASET_SMMI.getScreen_Display_Height()*50/640.0F,
						metrics.widthPixels/2,(metrics.heightPixels-statusBarHeight-btnHeight)/2, paint);// z
				path.moveTo(metrics.widthPixels/2,(metrics.heightPixels-statusBarHeight-btnHeight)/2);
				path.lineTo(metrics.widthPixels-DATASET_SMMI.getScreen_Display_Width()*50/360.0F,
						0+DATASET_SMMI.getScreen_Display_Height()*50/640.0F);
				paint.setPathEffect(effects);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path,paint);

				// The labels go first, then the points, which are drawn with their own Paint, so
				// the dash effect left on this paint does not affect them.
				paint.setColor(Color.BLACK);
				drawPointText(canvas);
				drawPoint(canvas);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Draws all six points in black, then draws over each direction in status in its axis
		 * colour. The centres must stay the same as the axis ends used in onDraw and the label
		 * positions in drawPointText.
		 */
		private void drawPoint (Canvas c){
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			System.out.println("draw Point");
			paint.setStyle(Paint.Style.FILL);
			c.drawCircle(metrics.widthPixels-radious,
					(metrics.heightPixels-statusBarHeight-btnHeight)/2, radious, paint);// x+ axis
			c.drawCircle(0+radious,(metrics.heightPixels-statusBarHeight-btnHeight)/2, radious, paint);// x- axis
			c.drawCircle(metrics.widthPixels/2, 0+radious, radious, paint);// y+ axis
			c.drawCircle(metrics.widthPixels/2, (metrics.heightPixels-statusBarHeight-btnHeight)-radious, radious, paint);//y- axis
			c.drawCircle(0+DATASET_SMMI.getScreen_Display_Width()*50/360.0F,
					(metrics.heightPixels-statusBarHeight-btnHeight)-DATASET_SMMI.getScreen_Display_Height()*50/640.0F,
					radious, paint);//z+ axis
			c.drawCircle(metrics.widthPixels-DATASET_SMMI.getScreen_Display_Width()*50/360.0F,
					0+DATASET_SMMI.getScreen_Display_Height()*50/640.0F, radious, paint);//z- axis

			// colour the points already reached
			for (Object o: status) {
				switch(o.toString()){
					case "x+": paint.setColor(getResources().getColor(R.color.ced6f5a));c.drawCircle(metrics.widthPixels-radious,(metrics.heightPixels-statusBarHeight-btnHeight)/2, radious, paint);break;
					case "x-": paint.setColor(getResources().getColor(R.color.ced6f5a));c.drawCircle(0+radious,(metrics.heightPixels-statusBarHeight-btnHeight)/2, radious, paint);break;
					case "y+": paint.setColor(getResources().getColor(R.color.ce5af48));c.drawCircle(metrics.widthPixels/2, 0+radious, radious, paint);break;
					case "y-": paint.setColor(getResources().getColor(R.color.ce5af48));c.drawCircle(metrics.widthPixels/2, (metrics.heightPixels-statusBarHeight-btnHeight)-radious, radious, paint);break;
					case "z+": paint.setColor(getResources().getColor(R.color.c3f8cc2));c.drawCircle(0+DATASET_SMMI.getScreen_Display_Width()*50/360.0F,(metrics.heightPixels-statusBarHeight-btnHeight)-DATASET_SMMI.getScreen_Display_Height()*50/640.0F,radious, paint);break;
					case "z-": paint.setColor(getResources().getColor(R.color.c3f8cc2));c.drawCircle(metrics.widthPixels-DATASET_SMMI.getScreen_Display_Width()*50/360.0F,0+DATASET_SMMI.getScreen_Display_Height()*50/640.0F, radious, paint);break;
					default:break;
				}

			}

		}
		/**
		 * The text bounds are measured before the text size is set, so the vertical offset used
		 * for X+ and X- comes from the paint's default size.
		 */
		private void drawPointText(Canvas c){
			Paint paintTouch = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paintTouch.setStyle(Paint.Style.FILL);
			Rect bounds = new Rect();
			paintTouch.getTextBounds("X+", 0, "X+".length(), bounds);
			paintTouch.setTextSize(Math.round(DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F));
			paintTouch.setColor(getResources().getColor(R.color.ced6f5a));
			paintTouch.setTextAlign(Paint.Align.RIGHT);
			// X+ is right-aligned to end two radii inside the right edge and is raised by the text
			// height above the x axis, clear of the x+ point.
			c.drawText("X+", metrics.widthPixels - radious*2, (metrics.heightPixels - statusBarHeight - btnHeight) / 2 - bounds.height(), paintTouch);
			paintTouch.setTextAlign(Paint.Align.LEFT);
			c.drawText("X-",0+radious*2,(metrics.heightPixels-statusBarHeight-btnHeight)/2-bounds.height(), paintTouch);
			paintTouch.setColor(getResources().getColor(R.color.ce5af48));
			paintTouch.setTextAlign(Paint.Align.LEFT);
			c.drawText("Y+",metrics.widthPixels/2+radious,0+radious*3,paintTouch);
			paintTouch.setTextAlign(Paint.Align.LEFT);
			c.drawText("Y-",metrics.widthPixels/2+radious,(metrics.heightPixels-statusBarHeight-btnHeight)-radious*2, paintTouch);
			paintTouch.setColor(getResources().getColor(R.color.c3f8cc2));
			paintTouch.setTextAlign(Paint.Align.LEFT);
			// The z labels are offset by whole radii from the diagonal's end points so they do not
			// overlap the z+ and z- circles.
			c.drawText("Z+",0+DATASET_SMMI.getScreen_Display_Width()*50/360.0F+radious*2,
					(metrics.heightPixels-statusBarHeight-btnHeight)-DATASET_SMMI.getScreen_Display_Height()*50/640.0F-radious,paintTouch);
			paintTouch.setTextAlign(Paint.Align.LEFT);
			c.drawText("Z-",metrics.widthPixels-DATASET_SMMI.getScreen_Display_Width()*50/360.0F,
					0+DATASET_SMMI.getScreen_Display_Height()*50/640.0F+radious*3, paintTouch);
		}
	}



}// end class
