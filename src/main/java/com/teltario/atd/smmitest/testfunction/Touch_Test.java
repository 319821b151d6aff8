/*
 * Runs a full-screen manual touch test: the user draws with a finger or stylus on a gray canvas
 * that shows two centered instruction lines, then reports pass or fail. Touch events of the
 * expected tool type are smoothed into a Path. When the touch lifts, the path is stamped onto an
 * off-screen bitmap, so strokes build up while onDraw paints the bitmap plus the stroke in
 * progress. The options menu and the dialog opened by the back key both end in doFinishTest, as
 * does onDestroy. doFinishTest broadcasts the result once and finishes, so onDestroy's Fail only
 * counts when no result was sent before.
 */
package com.teltario.atd.smmitest.testfunction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

@SuppressLint({ "InlinedApi", "NewApi" })
public class Touch_Test extends Activity {

	private Touch_Test mActivity;
	private Intent mIntent;

	private Paint      mPaint;

	// Guards doFinishTest so that only the first result is broadcast and finish is called once;
	// later calls from onDestroy or a second button press are ignored.
	private boolean bDoFinishTest = false;
	private OBJ_TEST_INFO mObjTestInfo;
	// Only touches whose first pointer reports this tool type are drawn; it stays finger unless
	// the test item read from the intent is "Stylus_Touch_Test".
	private int m_tool_type = MotionEvent.TOOL_TYPE_FINGER;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
			super.onCreate(savedInstanceState);
			mActivity = this;
			mIntent  = mActivity.getIntent();

			// If the dataset check fails, a Fail result with the description "init SMMI fail!" is
			// reported straight away.
			if(!DATASET_SMMI.checkDATASET_SMMI(mActivity)){
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}

			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());

			// This test info names the test item and carries the result and description back
			// through doFinishTest.
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);

            //隐藏标题栏
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            //隐藏状态栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //定义全屏画布

            setContentView(new MyView(this));

            // MyView uses mPaint only in onDraw and touch_up, which run after layout, so building
            // it after setContentView is still in time; the 8 dp stroke is 16 px at density 2.0.
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(getResources().getColor(R.color.white));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));

			if (mObjTestInfo.getTestItem().contentEquals("Stylus_Touch_Test")) {
				Log.d(getString(R.string.app_name), "Stylus_Touch_Test set m_tool_type = MotionEvent.TOOL_TYPE_STYLUS");
				m_tool_type = MotionEvent.TOOL_TYPE_STYLUS;
			}
        }catch (Exception E) {
			mObjTestInfo.setDescription(E.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}

    }

	@Override
	public void onPause() {
		super.onPause();
		// Passing 0,0 turns off the transition animation as the screen goes away.
		overridePendingTransition(0,0);
	}


    public class MyView extends View {

        /**
         * In pixels; a move smaller than this on both axes is not added to the path.
         */
        private static final float TOUCH_TOLERANCE = 4;

        /**
         * Last accepted touch point, used as the control point of the next curve segment and as
         * the end of the stroke on lift.
         */
        private float mX, mY;
        private Path mPath;
        private Paint mBitmapPaint;
        private Canvas mCanvas;
        private Bitmap mBitmap;

        public MyView(Context c) {
            super(c);
            this.requestFocus();     //获取焦点
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        }
        //画布大小发生改变时调用 onSizeChanged 方法
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The bitmap is rebuilt at the new view size, so any strokes drawn before are dropped
            // and the instructions are repainted on a fresh gray background.
            super.onSizeChanged(w, h, oldw, oldh);
            //创建空白内存位图
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            mCanvas = new Canvas(mBitmap);         	//定义画布
            mCanvas.drawColor(getResources().getColor(R.color.gray16));

			touch_des();
        }

		/**
		 * Text size is height*14/640, e.g. 28 px on a 1280 px high screen. Both lines are centered
		 * horizontally. On that screen the first baseline is at round(640 - 10) minus the text
		 * height, and the second at round(640 + 10) plus the text height, so the pair straddles
		 * the middle.
		 */
		private void touch_des() {

			Paint paintTouch = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paintTouch.setStyle(Style.FILL);
			paintTouch.setColor(Color.WHITE);
			paintTouch.setTextAlign(Align.CENTER);
			paintTouch.setTextSize(Math.round(DATASET_SMMI.getScreen_Display_Height()*14/640f));

			Rect bounds = new Rect();
			String tmp1 = getString(R.string.Touch_Test_MoveFinger);
			String tmp2 = getString(R.string.Touch_Test_MakeDecision);
			paintTouch.getTextBounds(tmp1,0,tmp1.length(),bounds);
			mCanvas.drawText(tmp1,
					Math.round(DATASET_SMMI.getScreen_Display_Width()/2f),
					Math.round(DATASET_SMMI.getScreen_Display_Height()/2f - DATASET_SMMI.getScreen_Display_Height()*5/640f) - bounds.height(),
					paintTouch);
			paintTouch.getTextBounds(tmp2,0,tmp2.length(),bounds);
			mCanvas.drawText(tmp2,
					Math.round(DATASET_SMMI.getScreen_Display_Width()/2f),
					Math.round(DATASET_SMMI.getScreen_Display_Height()/2f + DATASET_SMMI.getScreen_Display_Height()*5/640f) + bounds.height(),
					paintTouch);
		}

        @Override
        protected void onDraw(Canvas canvas) {
            // Order matters: background first, then the finished strokes, then the live path on
            // top.
            canvas.drawColor(getResources().getColor(R.color.gray16));

            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);   //显示旧的画布
            canvas.drawPath(mPath, mPaint);                   //显示当前画笔的路径
        }

        /**
         * Starts a new stroke; the path is cleared so the previous stroke, already on the bitmap,
         * is not redrawn.
         */
        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        /**
         * Each accepted move adds a quadratic curve to the midpoint of the old and new point. For
         * example, from (10,10) a move to (12,13) is skipped, while a move to (15,10) curves to
         * (12.5,10) and makes (15,10) the new last point.
         */
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }

        /**
         * Closes the stroke to the last accepted point, then commits it to the bitmap. The path is
         * reset so onDraw does not draw it a second time.
         */
        private void touch_up() {
            mPath.lineTo(mX, mY);
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

			// Only pointer 0's tool type is checked; events from another tool are logged and
			// ignored, but the method still returns true, so they are consumed.
			if (event.getToolType(0) != m_tool_type) {
				Log.d(getString(R.string.app_name), "Received tool type != m_tool_type");
			} else {

				float x = event.getX();
				float y = event.getY();

				// getAction is compared unmasked, so only these three single-pointer actions are
				// handled and any other action falls through untouched.
				switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touch_start(x, y);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touch_move(x, y);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        touch_up();
                        invalidate();
                        break;
                	}
            }
            return true;
        }
    }

    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {
		// The menu supplies the pass and fail items handled in onOptionsItemSelected.
		this.getMenuInflater().inflate(R.menu.menu_pass_fail, menu);  
        return true;  
    } 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			case R.id.menu_pass:{
				Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
				doFinishTest(getString(R.string.intent_extra_Pass));
				break;
								
			}
			case R.id.menu_fail:{
				mObjTestInfo.setDescription("Fail button is pressed!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				break;
								
			}
		}

		// Returns true for any item, including ones not matched above.
		return true;
	}

    @Override
    protected void onDestroy() {
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		// Reports Fail when the screen is destroyed; this has no effect if a result was already
		// sent.
		doFinishTest(getString(R.string.intent_extra_Fail));
        super.onDestroy();
    }

	// Records the result, converts the test info to an intent, broadcasts it and finishes; the
	// flag makes any later call a no-op.
	private void doFinishTest(String strResult) {

		if (!bDoFinishTest){
			bDoFinishTest = true;
			mObjTestInfo.setResult(strResult);
			Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
			mActivity.sendBroadcast(intent);
			mActivity.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu and back keys go on to default handling; back opens the pass/fail dialog first.
		// Every other key is consumed here.
		if ( keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			showPassFailDialog(getString(R.string.Test_TestFinished), getString(R.string.Test_TestFinished_Des));
			return super.onKeyDown(keyCode, event);
		} 
		return true;
	}

	private void showPassFailDialog(String title, String msg){
		Log.d(getString(R.string.app_name), "showPassFailDialog");

		// The dialog is not cancelable, so it closes only through its two buttons, both of which
		// end in doFinishTest.
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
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
								Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
								doFinishTest(getString(R.string.intent_extra_Fail));
							}
						}).show();
	}

}
