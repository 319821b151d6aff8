package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SisTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    @Test
    public void absentVendorNodeFails() throws Exception {
        CommandHost.startModelItem("ME301T", "SIS_Test", "0", "SIS01");

        assertEquals("SIS_Test,SIS01,cannot find SIS_calibrationWithOpenShort", SmmiHost.awaitResult("SIS_Test", Duration.ofSeconds(2), 10000));
    }
}
