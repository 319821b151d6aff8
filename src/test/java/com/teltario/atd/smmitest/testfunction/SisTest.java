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

        // The screen's thread sends a result at each missing file; the last one names the tool.
        String last = "SIS_Test,SIS01,cannot find SIS_calibrationWithOpenShort";
        SmmiHost.await(() -> {
            try {
                return last.equals(SmmiHost.resultLine("SIS_Test"));
            } catch (Exception e) {
                return false;
            }
        }, Duration.ofSeconds(2), 10000);
        assertEquals(last, SmmiHost.resultLine("SIS_Test"));
    }
}
