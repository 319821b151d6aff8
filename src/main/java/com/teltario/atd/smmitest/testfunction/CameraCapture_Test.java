/*
 * Runs a camera capture test as an Activity. onCreate chooses a back or front camera id from the
 * test item name. surfaceCreated opens that camera, and surfaceChanged sets the preview and
 * picture sizes before it starts the preview. A picture is taken from the capture button, or by a
 * background thread when the item is marked "2". The JPEG callback writes the picture to a file,
 * releases the camera and shows the decoded image with Pass and Fail buttons. Results go through
 * doFinishTest, which acts only on its first call: it sets the activity result, broadcasts the
 * test info and finishes.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Registers itself as the preview surface's callback and as the click listener for the capture,
 * Pass and Fail buttons, so camera setup follows the surface lifecycle rather than onCreate.
 */
public class CameraCapture_Test extends Activity implements
		SurfaceHolder.Callback, View.OnClickListener {

	private CameraCapture_Test mActivity;
	private SurfaceView mPreview;
	private SurfaceHolder mholder;
	/**
	 * Shared by the surface callbacks, takePicture, resetCamera and the auto test thread; null
	 * whenever no camera is open.
	 */
	protected Camera mCameraDevice;
	private ImageButton mButton_capture;
	private OBJ_TEST_INFO mObjTestInfo;
	protected Intent mIntent;
	/**
	 * -1 means no camera with that facing was found; cameraId keeps -1 only if the facing chosen
	 * for the test item is missing.
	 */
	int backCameraId = -1, frontCameraId = -1, cameraId = -1;

	/**
	 * True only between a successful startPreview and the next stopPreview; takePicture does
	 * nothing while it is false.
	 */
	boolean bpreviewing = false;
	/**
	 * Written by the JPEG callback, read back by showPicture and deleted in onDestroy.
	 */
	private String strCaptureFilePath = "/data/data/com.teltario.atd.smmitest/files/pic.jpg";
	private Bitmap mBitmap;

	/**
	 * Set on the first doFinishTest call so that later calls, such as the one from onDestroy,
	 * cannot overwrite or re-broadcast the result.
	 */
	private boolean bDoFinishTest = false;

	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			mActivity = CameraCapture_Test.this;
			mIntent = mActivity.getIntent();

			// A failed check ends the test with Fail; any later doFinishTest call in this method
			// is then ignored by its guard.
			if (false == DATASET_SMMI.checkDATASET_SMMI(mActivity)) {
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}

			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			getActionBar().hide();

			// Find the total number of cameras available
			numberOfCameras = Camera.getNumberOfCameras();
			Log.d(getString(R.string.app_name), "numberOfCameras = " + numberOfCameras);
			// Find the IDs of the back and front cameras
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			// If several cameras face the same way, the highest index wins, because later matches
			// overwrite earlier ones.
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				Log.d(getString(R.string.app_name), "CameraId #" + i + ", cameraInfo.facing = " + cameraInfo.facing);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					backCameraId = i;
				} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					frontCameraId = i;
				}
			}

			// find camera id
			if (mObjTestInfo.getTestItem().equalsIgnoreCase("MainCamCapture_Test")) {
				cameraId = backCameraId;
			} else if (mObjTestInfo.getTestItem().equalsIgnoreCase("VGACamCapture_Test") || mObjTestInfo.getTestItem().equalsIgnoreCase("PAD_FCamCapture_Test")) {
				cameraId = frontCameraId;
			} else {
				cameraId = 0;
			}
			Log.d(getString(R.string.app_name), "cameraId = " + cameraId);
			// Possible only for the named items, since the fallback branch never yields -1.
			if (cameraId == -1) {
				mObjTestInfo.setDescription("Can't get corresponding camera Id");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}

			// Must come before initCameraUI and the findViewById calls below, which look up views
			// in this layout.
			setContentView(R.layout.surface_template);
						
			//init UI
			initCameraUI();
			
			mPreview = (SurfaceView) findViewById(R.id.surface_template_SurfaceView);
			mholder = mPreview.getHolder();
			mholder.addCallback(this);
			mholder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			mButton_capture = (ImageButton) findViewById(R.id.surface_template_btntakepic);
			mButton_capture.setOnClickListener(this);
			mButton_capture.setVisibility(View.VISIBLE);

			// "2" marks the item for auto test: no capture button, picture taken by a thread
			if (DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem()).getDisable().equals(
					"2")) {
				mButton_capture.setVisibility(View.INVISIBLE);
				// Runs the capture off the UI thread so its sleeps do not block the screen.
				doAutoTest autoTest = new doAutoTest();
				autoTest.start();
			}

		} catch (Exception e) {
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single item with id Menu.FIRST, which onOptionsItemSelected treats as a Fail
		// verdict.
		menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, getString(R.string.layout_fail));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Fails the test when the menu's fail item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int intKey = item.getItemId();
		super.onOptionsItemSelected(item);
		switch (intKey) {
		case Menu.FIRST:
			mObjTestInfo.setDescription("Fail button is pressed!");
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
			break;

		default:
			break;
		}
		return true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(getString(R.string.app_name), "Surface Changed");
		// Now that the size is known, set up the camera parameters and begin
		// the preview.
		if (bpreviewing) {
			mCameraDevice.stopPreview();
			bpreviewing = false;
		}
		if (null != mCameraDevice && !bpreviewing) {
			Camera.Parameters parameters = mCameraDevice.getParameters();
			mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();

			// The surface size is the target. For example, a 1920x1080 surface with sizes
			// 1920x1080, 1280x720 and 640x480 matches 1920x1080 exactly on ratio and height.
			Camera.Size mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
			Log.d(getString(R.string.app_name), "setPreviewSize width = " + mPreviewSize.width + ", height = "
					+ mPreviewSize.height);
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

			List<Camera.Size> mSupportedPictureSizes = parameters.getSupportedPictureSizes();
			for (int i = 0; i < mSupportedPictureSizes.size(); i++) {
				Log.d(getString(R.string.app_name), "Support PictureSize width = " + mSupportedPictureSizes.get(i).width + ", height = " + mSupportedPictureSizes.get(i).height);
			}
			// Searches the first half of the supported list; if no entry there matches the preview
			// ratio, it uses the entry at the middle index.
			Camera.Size middleSize = getClosestPreviewRatioSize(mPreviewSize, mSupportedPictureSizes, mSupportedPictureSizes.size()/2);
			Log.d(getString(R.string.app_name), "middleSize width = " + middleSize.width + ", height = " + middleSize.height);
			Camera.Size maxSize = getMaxPicSize(mSupportedPictureSizes);
			Log.d(getString(R.string.app_name), "getMaxPictureSize width = " + maxSize.width + ", height = " + maxSize.height);

			// The back camera gets the middle-list size; the other cameras search all entries but
			// the last and fall back to the last one.
			if (mObjTestInfo.getTestItem().equalsIgnoreCase("MainCamCapture_Test")) {
				parameters.setPictureSize(middleSize.width, middleSize.height);
			} else {
				Camera.Size preferSize = getClosestPreviewRatioSize(mPreviewSize, mSupportedPictureSizes, mSupportedPictureSizes.size()-1);
				parameters.setPictureSize(preferSize.width, preferSize.height);
			}
					
			// Read back from the parameters to log what the picture size is set to before the
			// parameters are applied.
			Camera.Size pictureSize = parameters.getPictureSize();
			Log.d(getString(R.string.app_name), "getPictureSize width = " + pictureSize.width + ", height = " + pictureSize.height);			
			
			parameters.setPictureFormat(ImageFormat.JPEG);
			mCameraDevice.setParameters(parameters);
		}
		try {
			// The surface holder is attached and the preview started on every surface change,
			// after any parameter update above.
			mCameraDevice.setPreviewDisplay(holder);
			// In portrait the camera image is turned 90 degrees so the preview is upright on
			// screen.
			if (DATASET_SMMI.getScreen_Orientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				Log.d(getString(R.string.app_name), "getScreen_Orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT Camera.setDisplayOrientation(90)");
				mCameraDevice.setDisplayOrientation(90);
			}
			mCameraDevice.startPreview();
			bpreviewing = true;
			
		} catch (Exception e) {
			mObjTestInfo.setDescription(e.toString());
			e.printStackTrace();
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The Surface has been created, acquire the camera.
			Log.i(getString(R.string.app_name), "Surface Created");
			// Opens the id chosen in onCreate; failure to open ends the test with Fail.
			mCameraDevice = Camera.open(cameraId);

		} catch (Exception e) {
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(getString(R.string.app_name), "Surface Destroyed");
	}

	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w,
			int h) {
		final double ASPECT_TOLERANCE = 0.05;
		// Width over height of the surface, compared against each size's width over height within
		// ASPECT_TOLERANCE.
		double targetRatio = (double) w / h;
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Among sizes within the ratio tolerance, keeps the one whose height is nearest the
		// surface height; on a tie the earlier entry stays.
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Example: a portrait 1080x1920 surface gives ratio 0.5625, which no landscape size
		// matches. The fallback then picks the height nearest 1920, so 1920x1080 (height
		// difference 840) beats 1280x720.
		if (optimalSize == null) {
			// No size matches the aspect ratio: take the closest height
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}
	
	/**
	 * Returns the size with the largest pixel count, the first one on ties, or null for an empty
	 * list.
	 */
	private Camera.Size getMaxPicSize(List<Camera.Size> sizes) {
		float maxPixel = 0;
		Camera.Size maxSize = null;
		for (Camera.Size size : sizes) 
		{
			if(size.width*size.height>maxPixel)
			{
				maxPixel = size.width*size.height;
				maxSize = size;
			}
		}
		return maxSize;
	}
	
	private Camera.Size getClosestPreviewRatioSize(Camera.Size previewSize, List<Camera.Size> sizes, int num) {
		// Both preview sides are divided by the value COMMON_FUNC.GCD returns. For a 1920x1080
		// preview and a result of 120, this gives 16 and 9.
		int GCD = COMMON_FUNC.GCD(previewSize.height,previewSize.width); 			
		float times_height = previewSize.height / GCD;
		float times_width = previewSize.width / GCD;
		System.out.println("GCD="+GCD+" times_H="+times_height+" times_W="+times_width);
		// Default result when none of the first num entries matches; num must therefore be a valid
		// index into sizes.
		Camera.Size closestSize = sizes.get(num);
        System.out.println("num="+num);
		for (int i=0;i<num;i++) 
		{
			Log.d(getString(R.string.app_name), "Test PictureSize width = " + sizes.get(i).width + ", height = " + sizes.get(i).height);
		}
		
		// Returns the first entry in list order whose width and height divide to the same float.
		// With 16 and 9, 1280x720 gives 80 and 80 and matches, while 4000x3000 gives 250 and 333.3
		// and does not.
		for (int i=0;i<num;i++) 
		{
			System.out.println("width divider="+(sizes.get(i).width/times_width) + " height divider=" + (sizes.get(i).height/times_height));
			if ((sizes.get(i).width/times_width==sizes.get(i).height/times_height)) 
			{
				closestSize = sizes.get(i);
				break;
			}
		}
		
		return closestSize;
	}

	private void doFinishTest(String strTestResult) {
		// Only the first call takes effect; every later call returns here, whichever result it
		// carries.
		if (bDoFinishTest == true) {
			return;
		} else {
			bDoFinishTest = true;
		}
		// Releases the camera before finishing so it is free for the next test activity.
		resetCamera();

		mObjTestInfo.setResult(strTestResult);
		// RESULT_OK only when the result string is exactly "0"; any other value is reported as
		// RESULT_CANCELED.
		if (strTestResult.equals("0")) 
		{
			mActivity.setResult(RESULT_OK, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));
		} 
		else 
		{
			mActivity.setResult(RESULT_CANCELED, COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo));
		}
		// The same test info that goes back to the caller is also broadcast.
		Intent logIntent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
		mActivity.sendBroadcast(logIntent);
		mActivity.finish();

	}

	private void takePicture() {
		Log.d(getString(R.string.app_name), "mCameraDevice="+ mCameraDevice+", bpreviewing="+ bpreviewing);
		// Needs an open camera with a running preview; otherwise the call silently does nothing
		// and the capture button stays disabled.
		if (null != mCameraDevice && bpreviewing) {
			mCameraDevice.autoFocus(null);
			// The picture continues asynchronously in jpegCallback, which saves, releases the
			// camera and shows the image.
			mCameraDevice.takePicture(shutterCallback, rawCallback, jpegCallback);
		}
	}

	private void showPicture() throws Exception {

		mPreview.setVisibility(View.INVISIBLE);
		// Pass and Fail buttons appear only in manual mode; in auto mode the thread supplies the
		// verdict.
		if(!DATASET_SMMI.getTestItemMap().get(mObjTestInfo.getTestItem()).getDisable().equals("2"))
		{
			Button btnPass = null;
			btnPass = (Button) findViewById(R.id.surface_template_btnPass);
			btnPass.setVisibility(View.VISIBLE);
			btnPass.setOnClickListener(this);

			Button btnFail = null;
			btnFail = (Button) findViewById(R.id.surface_template_btnFail);
			btnFail.setVisibility(View.VISIBLE);
			btnFail.setOnClickListener(this);
		}

		mButton_capture.setVisibility(View.INVISIBLE);
		ImageView imgView = (ImageView) findViewById(R.id.surface_template_ImageView);

		Point outSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(outSize);

		// Decodes a reduced copy sized from the screen so the full-resolution picture is not
		// loaded.
		Bitmap imgSrc = decodeSampledBitmap(new File(strCaptureFilePath),
				outSize.x, outSize.y);
		if (DATASET_SMMI.getScreen_Orientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			// In portrait the back camera's picture is rotated 90 degrees and the others 270, then
			// scaled to the screen width and the screen height minus the status bar.
			if (mObjTestInfo.getTestItem().equalsIgnoreCase("MainCamCapture_Test")) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				Bitmap imgDst = Bitmap.createBitmap(imgSrc, 0, 0,
						imgSrc.getWidth(), imgSrc.getHeight(), matrix, true);
				// Intermediate bitmaps are recycled as soon as the next one exists; only mBitmap
				// is kept for onDestroy to free.
				imgSrc.recycle();
				mBitmap = Bitmap.createScaledBitmap(imgDst, outSize.x,
						outSize.y - COMMON_FUNC.getStatusBarHeight(mActivity),
						true);
				imgDst.recycle();
			} else {
				Matrix matrix = new Matrix();
				matrix.postRotate(270);
				Bitmap imgDst = Bitmap.createBitmap(imgSrc, 0, 0,
						imgSrc.getWidth(), imgSrc.getHeight(), matrix, true);
				imgSrc.recycle();
				mBitmap = Bitmap.createScaledBitmap(imgDst, outSize.x,
						outSize.y - COMMON_FUNC.getStatusBarHeight(mActivity),
						true);
				imgDst.recycle();
			}

		} else {
			mBitmap = Bitmap.createScaledBitmap(imgSrc, outSize.x, outSize.y
					- COMMON_FUNC.getStatusBarHeight(mActivity), true);
		}
		imgView.setImageBitmap(mBitmap);

	}

	/**
	 * This does nothing unless a camera is open. It clears both fields, so a second call is a
	 * no-op.
	 */
	private void resetCamera() {
		if (null != mCameraDevice) {
			mCameraDevice.stopPreview();
			mCameraDevice.release();
			mCameraDevice = null;
			bpreviewing = false;
		}
	}

	private void delFile(String strFileName) {
		try {
			File myFile = new File(strFileName);
			// A missing file is not an error, so onDestroy can call this whether or not a picture
			// was taken.
			if (myFile.exists()) {
				myFile.delete();
			}
		} catch (Exception e) {
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	/**
	 * Uses the shorter image side. Example: a 4000x3000 picture for a 1080x1920 screen gives
	 * round(3000/1920) = 2; an image within both limits gives 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmap(File res, int reqWidth,
			int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the dimensions, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;

		FileInputStream fs = null;
		try {
			fs = new FileInputStream(res);
			BitmapFactory.decodeStream(fs, null, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight) + 1;

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;

			// A fresh stream is opened because the bounds pass has already consumed the first one.
			fs = new FileInputStream(res);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return BitmapFactory.decodeStream(fs, null, options);
	}

	@Override
	public void onPause() {
		super.onPause();
		// remove animation when finish
		overridePendingTransition(0, 0);
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " onDestroy");
		// Cleans up the captured file and bitmap, then reports Fail; if a verdict was already
		// given, the doFinishTest guard makes that last call a no-op.
		delFile(strCaptureFilePath);
		if (null != mBitmap) {
			mBitmap.recycle();
			mBitmap = null;
		}
		doFinishTest(getString(R.string.intent_extra_Fail));
	}

	/**
	 * Filled in surfaceChanged from the camera parameters.
	 */
	List<Camera.Size> mSupportedPreviewSizes;
	Camera.Size mPreviewSize;
	int numberOfCameras;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.surface_template_btnPass:
			Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem()+ " PASS");
			doFinishTest(getString(R.string.intent_extra_Pass));
			break;
		case R.id.surface_template_btnFail:
			mObjTestInfo.setDescription("Fail button is pressed!");
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
			break;
		case R.id.surface_template_btntakepic:
			// Disabled before capturing so a second tap cannot start another capture while the
			// first is still in progress.
			mButton_capture.setEnabled(false);
			takePicture();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the Menu key gets default handling; every other key, Back included, is consumed, so
		// leaving takes a verdict or the menu's fail item.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/*
	 * Auto test thread
	 */
	class doAutoTest extends Thread {
		public void run() {
			try {
				// Waits 10 s with the preview showing before acting.
				sleep(10000);
				if (!mObjTestInfo.getTestItem().equalsIgnoreCase(
						"MainCamCapture_Test")) {
					takePicture();
					sleep(10000);
				} else {
					resetCamera();
				}
				Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem()+ " PASS");
				doFinishTest(getString(R.string.intent_extra_Pass));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};

	// raw image format
	private Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] _data, Camera _camera) {
		}
	};
	// jpeg image format
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		// Decodes the JPEG bytes and re-encodes them at quality 80 into strCaptureFilePath, which
		// showPicture reads back.
		public void onPictureTaken(byte[] _data, Camera _camera) {
			Log.d(getString(R.string.app_name), "onPictureTaken");
			Bitmap bm = BitmapFactory.decodeByteArray(_data, 0, _data.length);
			try {
				BufferedOutputStream bos;
				File myCaptureFile = new File(strCaptureFilePath);
				bos = new BufferedOutputStream(new FileOutputStream(
						myCaptureFile));
				bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();
				// The camera is released before the picture is shown, so the preview does not
				// resume after capture.
				resetCamera();
				showPicture();
			} catch (Exception e) {
				e.printStackTrace();
				mObjTestInfo.setDescription(e.toString());
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}
			// Runs after the try block, so the decoded bitmap is recycled whether saving succeeded
			// or failed.
			bm.recycle();
			// Set the file permission to 777
			COMMON_FUNC.getSystemOutput("chmod 777 " + strCaptureFilePath);
		}
	};

	private void initCameraUI() {

		// Runs after setContentView, since it changes the layout params of views already in the
		// layout.
		Button btnPass = (Button) mActivity.findViewById(R.id.surface_template_btnPass);
		Button btnFail = (Button) mActivity.findViewById(R.id.surface_template_btnFail);
		ImageButton btnCapture = (ImageButton) mActivity.findViewById(R.id.surface_template_btntakepic);

		RelativeLayout.LayoutParams btnPassParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams btnFailParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams btnCaptureParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Sizes scale from a 360x640 reference layout. On a 1080x1920 display, buttons are
		// 1920*40/640 = 120 px high and Pass/Fail 1080*142/360 = 426 px wide.
		btnPassParams.height = Math.round((DATASET_SMMI.getScreen_Display_Height() * 40 / 640.0F));
		btnFailParams.height = Math.round((DATASET_SMMI.getScreen_Display_Height() * 40 / 640.0F));
		btnCaptureParams.height = Math.round((DATASET_SMMI.getScreen_Display_Height() * 40 / 640.0F));
		btnPassParams.width = Math
				.round((DATASET_SMMI.getScreen_Display_Width() * 142 / 360.0F));
		btnFailParams.width = Math
				.round((DATASET_SMMI.getScreen_Display_Width() * 142 / 360.0F));
		// Fail has a left margin and Pass a right margin of width*24/360 (72 px at 1080), and both
		// have a bottom margin of height*20/640 (60 px at 1920).
		btnFailParams.setMargins(
				Math.round((DATASET_SMMI.getScreen_Display_Width() * 24 / 360.0F)),
				0,
				0,
				Math.round((DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F)));
		btnPassParams.setMargins(
				0,
				0,
				Math.round((DATASET_SMMI.getScreen_Display_Width() * 24 / 360.0F)),
				Math.round((DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F)));

		// The capture button's side margins are derived from the display height, not the width,
		// unlike the Pass and Fail margins.
		btnCaptureParams.setMargins(
				Math.round((DATASET_SMMI.getScreen_Display_Height() * 24 / 640.0F)),
				0,
				Math.round((DATASET_SMMI.getScreen_Display_Height() * 24 / 640.0F)),
				Math.round((DATASET_SMMI.getScreen_Display_Height() * 20 / 640.0F)));

		// The capture button sits at the bottom edge of the preview surface; Fail is anchored
		// bottom-start and Pass bottom-end.
		btnCaptureParams.addRule(RelativeLayout.ALIGN_BOTTOM,
				R.id.surface_template_SurfaceView);
		btnCaptureParams.addRule(RelativeLayout.CENTER_VERTICAL);

		btnPassParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		btnPassParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		btnFailParams.addRule(RelativeLayout.ALIGN_PARENT_START);
		btnFailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		btnCapture.setLayoutParams(btnCaptureParams);
		btnPass.setLayoutParams(btnPassParams);
		btnFail.setLayoutParams(btnFailParams);

		// Text is set in raw pixels at height*16/640, so 48 px on a 1920-pixel-high display.
		btnFail.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				DATASET_SMMI.getScreen_Display_Height() * 16 / 640.0F);
		btnPass.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				DATASET_SMMI.getScreen_Display_Height() * 16 / 640.0F);
	}

}
