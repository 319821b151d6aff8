package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertTrue;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GgicBatteryTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    // No gauge node: the IDs do not match and the firmware update node cannot be opened.
    @Test
    public void absentGaugeNodesFail() throws Exception {
        CommandHost.startModelItem("GaugePad", "GGIC_Battery_Test", "0", "GGI01");

        assertTrue(SmmiHost.awaitResult("GGIC_Battery_Test", Duration.ofSeconds(2), 10000)
                .startsWith("GGIC_Battery_Test,GGI01,java.io.FileNotFoundException"));
    }
}
