/*
 * Runs BT_Test on Robolectric's Bluetooth adapter shadow. The off-on-off cycle passes, a missing
 * adapter fails with BT01, and a dataset that cannot load fails. tearDown resets the shadow
 * adapter's static state.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BTTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowBluetoothAdapter.reset();
    }

    /** The shadow adapter switches at once; the cycle's one-second waits make this take about 4 s. */
    @Test
    public void offOnOffCyclePasses() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("BT_Test");

        // Polls every 100 ms for up to 15 s, which leaves room for the cycle of about 4 s.
        assertEquals("BT_Test,0,Pass", SmmiHost.awaitResult("BT_Test", Duration.ofMillis(100), 15000));
    }

    @Test
    public void noAdapterFails() throws Exception {
        // Unsupported makes the default adapter null, and the item reports this in its failure
        // message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SmmiHost.startApp();
        SmmiHost.startItem("BT_Test");

        assertEquals("BT_Test,BT01,BT_Test:BluetoothAdapter == null", SmmiHost.awaitResult("BT_Test", Duration.ofMillis(100), 5000));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(BT_Test.class, "BT_Test"));
    }
}
