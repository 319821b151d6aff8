/*
 * Runs Calibration_Openshort under a staged model config whose Param is a list of shell commands
 * and texts. Each test presses volume up on the item screen and then polls every 2 s, up to 10 s,
 * for the logged result. CommandHost.tearDown undoes each test's setup.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrationOpenshortTest {
    /**
     * A single key-down event, reused by every test and dispatched to the item screen to begin the
     * run.
     */
    private static final KeyEvent VOLUME_UP = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    // Param: calibration command;its text;open-short type command;type 1 command;type 0 command;open-short text
    @Test
    public void bothOutputsHoldingTheirTextsPass() throws Exception {
        // Every output contains its expected text, ok and pass, so the item passes.
        CommandHost.startModelItem("SisPad", "Calibration_Openshort",
                "echo calibration ok;ok;echo 0;echo none;echo openshort pass;pass", "COS01").dispatchKeyEvent(VOLUME_UP);

        assertEquals("Calibration_Openshort,0,Pass", SmmiHost.awaitResult("Calibration_Openshort", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void openShortTextMissingFails() throws Exception {
        // The last command prints openshort without pass, so that check fails with COS01 and a
        // null message.
        CommandHost.startModelItem("SisPad", "Calibration_Openshort",
                "echo calibration ok;ok;echo 0;echo none;echo openshort;pass", "COS01").dispatchKeyEvent(VOLUME_UP);

        assertEquals("Calibration_Openshort,COS01,null", SmmiHost.awaitResult("Calibration_Openshort", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void tooFewParametersFail() throws Exception {
        // Only three fields: reading index 4 throws, and the exception's text becomes the failure
        // message.
        CommandHost.startModelItem("SisPad", "Calibration_Openshort", "echo calibration ok;ok;echo 0", "COS01").dispatchKeyEvent(VOLUME_UP);

        assertEquals("Calibration_Openshort,COS01,java.lang.ArrayIndexOutOfBoundsException: Index 4 out of bounds for length 3",
                SmmiHost.awaitResult("Calibration_Openshort", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(Calibration_Openshort.class, "Calibration_Openshort"));
    }
}
