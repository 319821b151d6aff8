/*
 * Tests of the fingerprint item, which passes when fingerprint hardware is detected. setUp grants
 * USE_FINGERPRINT so the screen can query the manager. The passing case turns detection on in the
 * shadow FingerprintManager, and the failing case leaves the default. tearDown resets that shadow
 * so the setting does not carry into later cases.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.fingerprint.FingerprintManager;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class FingerPrintTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowFingerprintManager.reset();
    }

    @Test
    public void detectedHardwarePasses() throws Exception {
        // This shadows the same service instance that the screen gets from getSystemService.
        ShadowFingerprintManager fingerprint = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        SmmiHost.startApp();
        SmmiHost.startItem("FingerPrint_Test");

        assertEquals("FingerPrint_Test,0,Pass", SmmiHost.awaitResult("FingerPrint_Test", Duration.ofMillis(100), 5000));
    }

    @Test
    public void noHardwareFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("FingerPrint_Test");

        // Detection is left at the shadow's default, so the screen fails with FPR01 and a null
        // description.
        assertEquals("FingerPrint_Test,FPR01,null", SmmiHost.awaitResult("FingerPrint_Test", Duration.ofMillis(100), 5000));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals(List.of("init SMMI fail!"), SmmiHost.delayedDatasetFailure(FingerPrint_Test.class, "FingerPrint_Test"));
    }
}
