package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
        CameraTest.addBackCamera();
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("MainCamCapture_Test");
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) screen.findViewById(R.id.surface_template_SurfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 1280, 720);

        screen.findViewById(R.id.surface_template_btntakepic).performClick();
        assertNotNull(((ImageView) screen.findViewById(R.id.surface_template_ImageView)).getDrawable());
        View pass = screen.findViewById(R.id.surface_template_btnPass);
        assertEquals(View.VISIBLE, pass.getVisibility());
        pass.performClick();
        SmmiHost.idle();

        assertEquals("MainCamCapture_Test,0,Pass", SmmiHost.resultLine("MainCamCapture_Test"));
    }

    @Test
    public void noCameraFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("MainCamCapture_Test");
        SmmiHost.idle();

        assertEquals("MainCamCapture_Test,CAM02,Can't get corresponding camera Id",
                SmmiHost.resultLine("MainCamCapture_Test"));
    }
}
