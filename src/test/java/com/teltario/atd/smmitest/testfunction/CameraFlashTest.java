/*
 * Robolectric tests of the camera flash screen. Each case registers shadow cameras through
 * cameras(), starts the app and the item through SmmiHost or CommandHost, and then checks two
 * things: the torch state of each camera id on the shadow CameraManager, and the result line that
 * the screen logs. Torch mode is read per camera id, so a case with two cameras can tell which one
 * the screen lit. tearDown clears the shared host state and the shadow camera list, so the next
 * case starts with no cameras and no staged config.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

@RunWith(RobolectricTestRunner.class)
public class CameraFlashTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
        // Clears the cameras added by cameras(), so noCameraFails sees none left over from an
        // earlier case.
        ShadowCameraManager.reset();
    }

    /**
     * Returns the shadow of the application's CameraManager, the same service the screen gets from
     * getSystemService, after adding one camera with empty characteristics per id. With no ids it
     * only returns the shadow.
     */
    private static ShadowCameraManager cameras(String... ids) {
        ShadowCameraManager cameras = shadowOf(
                (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE));
        for (String id : ids) {
            cameras.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics());
        }
        return cameras;
    }

    @Test
    public void torchOnThenPassTurnsItOff() throws Exception {
        ShadowCameraManager cameras = cameras("0");
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("CameraFlash_Test");

        // The screen lights camera "0" as it starts, before any click.
        assertTrue(cameras.getTorchMode("0"));
        screen.findViewById(R.id.manual_template_Button_pass).performClick();
        SmmiHost.idle();
        // Pass turns the torch off again before the result is logged.
        assertFalse(cameras.getTorchMode("0"));
        assertEquals("CameraFlash_Test,0,Pass", SmmiHost.resultLine("CameraFlash_Test"));
    }

    /** A routed name that the shipped configs don't list, from a per-model config: the front camera's torch. */
    @Test
    public void frontFlashFromAModelConfigLightsTheSecondCamera() throws Exception {
        // Cameras "0" and "1" are both present, and the front item must light the second one, id
        // "1".
        ShadowCameraManager cameras = cameras("0", "1");
        Activity screen = CommandHost.startModelItem("FlashPad", "CameraFlash_Front_Test", "0", "FLS02");

        assertTrue(cameras.getTorchMode("1"));
        screen.findViewById(R.id.manual_template_Button_pass).performClick();
        SmmiHost.idle();
        assertEquals("CameraFlash_Front_Test,0,Pass", SmmiHost.resultLine("CameraFlash_Front_Test"));
    }

    @Test
    public void noCameraFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("CameraFlash_Test");
        SmmiHost.idle();

        // With no cameras the id list is empty, so reading index 0 throws. The exception text
        // becomes the description after error code FLS01.
        assertEquals("CameraFlash_Test,FLS01,java.lang.ArrayIndexOutOfBoundsException: Index 0 out of bounds for length 0",
                SmmiHost.resultLine("CameraFlash_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        ShadowCameraManager cameras = cameras("0");
        // Turns camera "0" off first, so the final assertFalse shows that a screen whose dataset
        // fails never lights it.
        RuntimeEnvironment.getApplication().getSystemService(CameraManager.class).setTorchMode("0", false);
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(CameraFlash_Test.class, "CameraFlash_Test"));
        assertFalse(cameras.getTorchMode("0"));
    }
}
