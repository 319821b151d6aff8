/*
 * Tests of the ELAN touch item under different staged model names. Each case reports USB unplugged
 * through a battery broadcast, stages a one-item config with CommandHost, and then checks the
 * result line or the list of descriptions that were sent. The model name decides which check
 * fails, and each list must hold a single entry.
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
public class ElanTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    @Test
    public void unknownModelFails() throws Exception {
        // Plugged 0 reports no power source before the screen starts.
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_PLUGGED, 0));
        CommandHost.startModelItem("ElanPad", "ELAN_Test", "0", "ELA01");

        // For a model it does not support, the screen puts the model name in its description.
        assertEquals("ELAN_Test,ELA01,No support to ElanPad", SmmiHost.awaitResult("ELAN_Test", Duration.ofSeconds(2), 10000));
    }

    /** Starts the item on the model with USB unplugged; returns the descriptions of the results it sent. */
    private static List<String> results(String model) throws Exception {
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_PLUGGED, 0));
        CommandHost.startModelItem(model, "ELAN_Test", "0;PASS", "ELA01");
        // Returned without waiting, so the screen's result must already be sent when
        // startModelItem returns.
        return SmmiHost.sentDescriptions();
    }

    // A Fail ends the test: the touch command does not run to send a second result.
    @Test
    public void noBinaryForTheItemFailsOnce() throws Exception {
        assertEquals(List.of("cannot find null"), results("Nexus 7"));
    }

    @Test
    public void unreadableTouchVendorFailsOnce() throws Exception {
        assertEquals(List.of("Get ME302C touch vendor exception"), results("ME302C"));
    }

    @Test
    public void missingHelperFileFailsOnce() throws Exception {
        assertEquals(List.of("cannot find elan_hwinfo_302kl.csv"), results("ME302KL"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(ELAN_Test.class, "ELAN_Test"));
        // The dataset failure sends exactly one result, which is read back here.
        assertEquals(List.of("init SMMI fail!"), SmmiHost.sentDescriptions());
    }
}
