/*
 * Drives HallSensor_Test through a status file that the screen polls. The test writes 0 and then 1
 * to that file, waiting after each write for the matching indicator to show. The Pass, a back
 * cover broadcast after the Pass, the Fail button and the dataset failure are each checked through
 * the result line. setUp starts the app; tearDown unlinks the files folder and deletes the status
 * file.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen polls `cat /data/data/hallsensor_status` on its own thread every 500 ms. */
@RunWith(RobolectricTestRunner.class)
public class HallSensorTest {
    /**
     * Deleted in tearDown so a later test does not start with a stale status.
     */
    private static final Path STATUS = Paths.get("/data/data/hallsensor_status");

    @Before
    public void setUp() throws Exception {
        SmmiHost.startApp();
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        Files.deleteIfExists(STATUS);
    }

    /**
     * The first state is written before the screen starts, so the first poll already sees it. The
     * await results are not asserted; a timeout shows up only as a wrong result line.
     */
    private static Activity magnetThenNoMagnet() throws Exception {
        Files.write(STATUS, "0\n".getBytes());
        Activity screen = SmmiHost.startItem("HallSensor_Test");
        SmmiHost.await(() -> screen.findViewById(R.id.imgWell1).getVisibility() == View.VISIBLE, Duration.ZERO, 5000);
        Files.write(STATUS, "1\n".getBytes());
        // The second state is written only after imgWell1 shows, so the screen sees the two states
        // in order.
        SmmiHost.await(() -> screen.findViewById(R.id.imgWell2).getVisibility() == View.VISIBLE, Duration.ZERO, 5000);
        return screen;
    }

    @Test
    public void magnetThenNoMagnetPasses() throws Exception {
        magnetThenNoMagnet();
        assertEquals("HallSensor_Test,0,Pass", SmmiHost.resultLine("HallSensor_Test"));
    }

    /** A back cover broadcast may still come after the pass, before the screen is destroyed. */
    @Test
    public void backCoverBroadcastAfterThePassIsIgnored() throws Exception {
        // The broadcast is sent through the screen itself after the Pass; the result line must
        // still read Pass.
        magnetThenNoMagnet().sendBroadcast(new Intent("com.teltario.backcover.OPEN"));
        SmmiHost.idle();
        assertEquals("HallSensor_Test,0,Pass", SmmiHost.resultLine("HallSensor_Test"));
    }

    /** After the dataset check's Fail, no polling thread is left running. */
    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        // setUp linked the files folder, so it is unlinked here before the dataset failure is
        // brought about.
        SmmiHost.unlinkFilesFolder();
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(HallSensor_Test.class, "HallSensor_Test"));
        // Polls until no live thread's class has the simple name doHallSensorTest; the await
        // result must be true.
        assertTrue(SmmiHost.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("doHallSensorTest")), Duration.ZERO, 2000));
    }

    @Test
    public void failButtonFails() throws Exception {
        Activity screen = SmmiHost.startItem("HallSensor_Test");
        // No status is written, so the Fail button is what ends the item, with code HAL01.
        screen.findViewById(R.id.halfauto_template_Button_fail).performClick();
        SmmiHost.idle();
        assertEquals("HallSensor_Test,HAL01,Fail button is pressed!", SmmiHost.resultLine("HallSensor_Test"));
    }
}
