/*
 * Runs MainCamCapture_Test on Robolectric's camera and surface shadows. A test sends the surface
 * callbacks by hand, takes a picture and confirms it for a pass. Other tests cover the failure
 * when no camera exists and a preview failure caused through a nested camera shadow. tearDown
 * clears the registered camera info and unlinks the files folder.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void capturedPictureShownThenPassPasses() throws Exception {
        // Registers a back camera through CameraTest, so the item finds a camera id.
        CameraTest.addBackCamera();
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("MainCamCapture_Test");
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) screen.findViewById(R.id.surface_template_SurfaceView)).getFakeSurfaceHolder();
        // The fake holder creates no surface itself, so each registered callback is told the
        // surface exists before the size change that starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Format 0, width 1280, height 720.
        holder.emitSurfaceChanged(0, 1280, 720);

        screen.findViewById(R.id.surface_template_btntakepic).performClick();
        // The captured picture is set on the image view, and only then is the pass button expected
        // to be visible.
        assertNotNull(((ImageView) screen.findViewById(R.id.surface_template_ImageView)).getDrawable());
        View pass = screen.findViewById(R.id.surface_template_btnPass);
        assertEquals(View.VISIBLE, pass.getVisibility());
        pass.performClick();
        // idle runs the queued main-looper work, so the result is written before it is read.
        SmmiHost.idle();

        assertEquals("MainCamCapture_Test,0,Pass", SmmiHost.resultLine("MainCamCapture_Test"));
    }

    @Test
    public void noCameraFails() throws Exception {
        // With no camera registered, the item cannot find a camera id and fails with CAM02.
        SmmiHost.startApp();
        SmmiHost.startItem("MainCamCapture_Test");
        SmmiHost.idle();

        assertEquals("MainCamCapture_Test,CAM02,Can't get corresponding camera Id",
                SmmiHost.resultLine("MainCamCapture_Test"));
    }

    /**
     * Makes every startPreview throw, so the preview path's failure handling runs.
     */
    @Implements(Camera.class)
    public static class ShadowNoPreviewCamera extends ShadowCamera {
        @Implementation
        protected void startPreview() {
            throw new RuntimeException("startPreview failed");
        }
    }

    @Test
    @Config(shadows = ShadowNoPreviewCamera.class)
    public void previewFailureFailsAndReleasesTheCamera() throws Exception {
        CameraTest.addBackCamera();
        SmmiHost.startApp();
        CameraCapture_Test screen = (CameraCapture_Test) SmmiHost.startItem("MainCamCapture_Test");
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) screen.findViewById(R.id.surface_template_SurfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Captured before the size change, so its release can be checked after the item fails.
        Camera camera = screen.mCameraDevice;
        holder.emitSurfaceChanged(0, 1280, 720);
        SmmiHost.idle();

        assertEquals("MainCamCapture_Test,CAM02,java.lang.RuntimeException: startPreview failed",
                SmmiHost.resultLine("MainCamCapture_Test"));
        // The camera must be released when the preview fails.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        // Expected to fail with init SMMI fail! when the dataset cannot load.
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(CameraCapture_Test.class, "MainCamCapture_Test"));
    }
}
