/*
 * Launches the app and the GPS_Test screen, then waits for its result line. With the provider
 * unable to turn on, the line carries the GPS01 code and the message. The dataset case expects
 * only the init failure text, and tearDown unlinks the files folder each run linked.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPSTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    /** Robolectric's location service reports the GPS provider off whatever is set, so only the FAIL path runs here. */
    @Test
    public void gpsThatStaysOffFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("GPS_Test");

        // Polling continues until the line appears; 100 ms and 5000 are the interval and limit
        // handed to awaitResult. The line is item name, error code GPS01, then the failure
        // message.
        assertEquals("GPS_Test,GPS01,Can't turn on GPS", SmmiHost.awaitResult("GPS_Test", Duration.ofMillis(100), 5000));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(GPS_Test.class, "GPS_Test"));
    }
}
