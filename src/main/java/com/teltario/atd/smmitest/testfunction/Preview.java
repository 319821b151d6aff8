/*
 * Shows a camera preview on a SurfaceView. The camera must be set before the surface is created,
 * because preview starts only in surfaceCreated and a camera set later is never attached to the
 * surface. Preview stops when the surface goes, and opening and releasing the camera are left to
 * whoever calls setCamera.
 */
package com.teltario.atd.smmitest.testfunction;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.teltario.atd.smmitest.R;

import java.io.IOException;

/**
 * The camera preview that Camera_Test shows: the camera is pointed at the surface and previews
 * while the surface exists.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;

	public Preview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException e) {
				// On failure the error is only logged, and the view stays blank with no preview
				// running.
				Log.e(getContext().getString(R.string.app_name), e.toString());
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// The camera is stopped but not released, so its owner must still release it.
			mCamera.stopPreview();
		}
	}
}
