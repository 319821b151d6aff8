package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertTrue;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    // The screen parses the SD card's vold line of "mount" first; the host has none.
    @Test
    public void noVoldMountFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("eMMC_Test");

        assertTrue(SmmiHost.awaitResult("eMMC_Test", Duration.ofSeconds(2), 10000)
                .startsWith("eMMC_Test,EMC01,java.lang.StringIndexOutOfBoundsException"));
    }
}
