package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElanTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    @Test
    public void unknownModelFails() throws Exception {
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_PLUGGED, 0));
        CommandHost.startModelItem("ElanPad", "ELAN_Test", "0", "ELA01");

        assertEquals("ELAN_Test,ELA01,No support to ElanPad", SmmiHost.awaitResult("ELAN_Test", Duration.ofSeconds(2), 10000));
    }
}
