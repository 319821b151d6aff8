package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    private static void stickyBatteryLevel(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void levelOfFiftySevenPasses() throws Exception {
        stickyBatteryLevel(57);
        SmmiHost.startApp();
        SmmiHost.startItem("Battery_Test");

        assertEquals("Battery_Test,0,Pass", RadioSensorHost.awaitResult("Battery_Test", 5000));
    }

    @Test
    public void levelZeroFails() throws Exception {
        stickyBatteryLevel(0);
        SmmiHost.startApp();
        SmmiHost.startItem("Battery_Test");

        assertEquals("Battery_Test,BAT01,Battery level: 0%", RadioSensorHost.awaitResult("Battery_Test", 5000));
    }

    /** Without a battery broadcast the 6 s timer (a Timer thread) reports the FAIL. */
    @Test
    public void noBatteryBroadcastFailsOnTimeout() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("Battery_Test");

        assertEquals("Battery_Test,BAT01,Test Timeout", RadioSensorHost.awaitResult("Battery_Test", 12000));
    }
}
