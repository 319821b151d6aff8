/*
 * Runs Battery_Test against battery broadcasts that SmmiHost sets up before the item starts. A
 * level of 57 of 100 passes, a level of 0 fails with the percentage in the message, and no
 * broadcast at all fails once the timer runs out.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    @Test
    public void levelOfFiftySevenPasses() throws Exception {
        // 57 against a scale of 100 is 57%, which passes.
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_LEVEL, 57, BatteryManager.EXTRA_SCALE, 100));
        SmmiHost.startApp();
        SmmiHost.startItem("Battery_Test");

        assertEquals("Battery_Test,0,Pass", SmmiHost.awaitResult("Battery_Test", Duration.ofMillis(100), 5000));
    }

    @Test
    public void levelZeroFails() throws Exception {
        // 0 against 100 reads as 0% and fails with BAT01.
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_LEVEL, 0, BatteryManager.EXTRA_SCALE, 100));
        SmmiHost.startApp();
        SmmiHost.startItem("Battery_Test");

        assertEquals("Battery_Test,BAT01,Battery level: 0%", SmmiHost.awaitResult("Battery_Test", Duration.ofMillis(100), 5000));
    }

    /** Without a battery broadcast the 6 s timer (a Timer thread) reports the FAIL. */
    @Test
    public void noBatteryBroadcastFailsOnTimeout() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("Battery_Test");

        // The 12 s limit gives the real 6 s timer thread room to fire.
        assertEquals("Battery_Test,BAT01,Test Timeout", SmmiHost.awaitResult("Battery_Test", Duration.ofMillis(100), 12000));
    }

    /** The result goes out 2 s late, from the test info that the later parse made. */
    @Test
    public void failsWhenTheDatasetCannotLoad() {
        // A single entry in the list means the delayed failure is sent only once.
        assertEquals(List.of("init SMMI fail!"), SmmiHost.delayedDatasetFailure(Battery_Test.class, "Battery_Test"));
    }
}
