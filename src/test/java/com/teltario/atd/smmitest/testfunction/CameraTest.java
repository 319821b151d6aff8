/*
 * Tests of the camera preview screen, which uses the legacy android.hardware.Camera API that
 * Robolectric shadows. start() registers one back-facing camera and then opens the item. Cases
 * drive the screen through its surface callbacks and its options menu. ShadowBusyCamera replaces
 * Camera.open for one case, so opening the camera throws. tearDown removes the camera info and the
 * files folder, so each case begins with no cameras and no result log.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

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
public class CameraTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Registers id 0 as a back-facing camera. The method is package visible, so other tests in the
     * package can call it.
     */
    static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    private static Camera_Test start() throws Exception {
        addBackCamera();
        SmmiHost.startApp();
        return (Camera_Test) SmmiHost.startItem("Camera_Test");
    }

    @Test
    public void previewShownThenMenuPassPasses() throws Exception {
        Camera_Test screen = start();
        // The preview is taken as the first child of the content view; the cast fails if the
        // screen's layout puts something else there.
        Preview preview = (Preview) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The shadow surface never creates itself, so the test fires surfaceCreated on every
        // registered callback; after that the preview must be running.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(screen.mCameraDevice).isPreviewing());

        // Menu item 0 passes the item; item 1, used in menuFailFails, fails it.
        shadowOf(screen).clickMenuItem(0);
        SmmiHost.idle();

        assertEquals("Camera_Test,0,Pass", SmmiHost.resultLine("Camera_Test"));
    }

    @Test
    public void menuFailFails() throws Exception {
        shadowOf(start()).clickMenuItem(1);
        SmmiHost.idle();

        assertEquals("Camera_Test,CAM01,Fail button is pressed!", SmmiHost.resultLine("Camera_Test"));
    }

    /** A camera that another app holds: open throws, as on a device. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // This message becomes the result description after CAM01 in cameraInUseFails.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraInUseFails() throws Exception {
        start();
        SmmiHost.idle();

        assertEquals("Camera_Test,CAM01,java.lang.RuntimeException: Fail to connect to camera service",
                SmmiHost.resultLine("Camera_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(Camera_Test.class, "Camera_Test"));
    }
}
