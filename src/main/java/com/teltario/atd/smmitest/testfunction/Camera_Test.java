/*
 * Shows a live preview from a camera chosen by the test item name, and lets the operator pass or
 * fail the test with buttons or the options menu. onCreate finds the back and front camera IDs and
 * opens the chosen camera on a helper thread. It joins that thread and rethrows any open error, so
 * the catch block reports failure. Preview then displays the frames. doFinishTest broadcasts the
 * result and finishes, and onDestroy releases the camera.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

public class Camera_Test extends Activity implements View.OnClickListener
{
	private Camera_Test mActivity;
	private Preview mCameraPreview;
	protected Intent mIntent;
	protected Camera mCameraDevice;
	private OBJ_TEST_INFO mObjTestInfo;

	/**
	 * defaultCameraId and frontCameraId stay 0 if no camera faces that way. If several cameras
	 * face the same way, the last index wins.
	 */
	int numberOfCameras;
	int cameraId;
	int defaultCameraId;
	int frontCameraId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			mActivity = this;
			mIntent = mActivity.getIntent();

			if (!DATASET_SMMI.checkDATASET_SMMI(mActivity))
			{
				mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
				mObjTestInfo.setDescription("init SMMI fail!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
			}

			mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
			mObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, mIntent);
			mActivity.setTitle(mObjTestInfo.getTestItem());

			// Find the total number of cameras available
			numberOfCameras = Camera.getNumberOfCameras();
			// Find the IDs of the back-facing ("default") and front-facing cameras
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			// Example: camera 0 facing back and camera 1 facing front give defaultCameraId 0 and
			// frontCameraId 1.
			for (int i = 0; i < numberOfCameras; i++)
			{
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					defaultCameraId = i;
				}
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					frontCameraId = i;
				}
			}

			// Test names other than the two known ones fall back to camera 0.
			if (mObjTestInfo.getTestItem().equalsIgnoreCase("MainCamera_Test"))
				cameraId = defaultCameraId;
			else if (mObjTestInfo.getTestItem().equalsIgnoreCase("VGACamera_Test"))
				cameraId = frontCameraId;
			else
				cameraId = 0;

			// A one-element array lets the anonymous Runnable hand its exception back, because
			// captured locals must be effectively final.
			final RuntimeException[] openError = new RuntimeException[1];
			Thread loadCamera = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						mCameraDevice = Camera.open(cameraId);
					}
					catch (RuntimeException e)
					{
						openError[0] = e;
					}
				}
			});
			loadCamera.start();
			// Joining blocks onCreate until the open finishes, so mCameraDevice is set, or the
			// error recorded, before Preview uses it.
			loadCamera.join();
			if (openError[0] != null)
				throw openError[0];

			mCameraPreview = new Preview(mActivity);
			mCameraPreview.setCamera(mCameraDevice);
			setContentView(mCameraPreview);
			return;
		}
		catch (Exception e)
		{
			mObjTestInfo.setDescription(e.toString());
			Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
			doFinishTest(getString(R.string.intent_extra_Fail));
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The null check covers a failed open. Clearing the field keeps a later call from
		// releasing the camera twice.
		if (mCameraDevice != null)
		{
			mCameraDevice.stopPreview();
			mCameraDevice.release();
			mCameraDevice = null;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.manual_template_Button_pass:
				Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
				doFinishTest(getString(R.string.intent_extra_Pass));

				break;

			case R.id.manual_template_Button_fail:
				mObjTestInfo.setDescription("Fail button is pressed!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				break;
		}
	}

	/**
	 * Reports only through the broadcast; unlike the other tests, it makes no setResult call.
	 */
	private void doFinishTest(String strRet)
	{
		mObjTestInfo.setResult(strRet);

		Intent intent = COMMON_FUNC.setTestInfo2Intent(mActivity, mObjTestInfo);
		mActivity.sendBroadcast(intent);
		mActivity.finish();
	}

	/**
	 * Every key except Menu is consumed, so the test can only end through the pass or fail
	 * choices.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return super.onKeyDown(keyCode, event);
		else
			return true;
	}

	/**
	 * Item IDs 0 and 1 are the ones matched in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.FIRST, 0, 0, "PASS");
		menu.add(Menu.FIRST, 1, 1, "FAIL");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case 0:
				Log.d(getString(R.string.app_name), mObjTestInfo.getTestItem() + " PASS");
				doFinishTest(getString(R.string.intent_extra_Pass));
				break;

			case 1:
				mObjTestInfo.setDescription("Fail button is pressed!");
				Log.e(getString(R.string.app_name), mObjTestInfo.getDescription());
				doFinishTest(getString(R.string.intent_extra_Fail));
				break;
		}
		return true;
	}

}
