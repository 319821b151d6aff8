/*
 * Tests of the capacitive sensor screen, which reads the status file that these tests write at
 * /data/data/cap_status. Cases write "Far" or "Near" and then wait with SmmiHost.await until the
 * matching well image becomes visible. startSteps deletes the result log and stages a per-model
 * config whose Param sets the steps. tearDown deletes the status file, so a case that never writes
 * one finds none.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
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

/** The screen polls `cat /data/data/cap_status` on its own thread every 200 ms. */
@RunWith(RobolectricTestRunner.class)
public class CapSensorTest {
    /**
     * This is an absolute path on the host file system. Files.write creates the file and tearDown
     * removes it.
     */
    private static final Path STATUS = Paths.get("/data/data/cap_status");

    @Before
    public void setUp() throws Exception {
        // Every case starts the app here. startSteps later starts it again through CommandHost,
        // once it has removed the log.
        SmmiHost.startApp();
    }

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
        Files.deleteIfExists(STATUS);
    }

    @Test
    public void farThenNearPasses() throws Exception {
        // The status is written before the screen opens, so its first read already sees Far.
        Files.write(STATUS, "Far\n".getBytes());
        Activity screen = SmmiHost.startItem("CapSensor_Test");
        // The first well image shows once Far has been read. The case then switches the file to
        // Near for the second image.
        SmmiHost.await(() -> screen.findViewById(R.id.imgWell1).getVisibility() == View.VISIBLE, Duration.ZERO, 5000);
        Files.write(STATUS, "Near\n".getBytes());
        SmmiHost.await(() -> screen.findViewById(R.id.imgWell2).getVisibility() == View.VISIBLE, Duration.ZERO, 5000);
        assertEquals("CapSensor_Test,0,Pass", SmmiHost.resultLine("CapSensor_Test"));
    }

    @Test
    public void failButtonFails() throws Exception {
        Activity screen = SmmiHost.startItem("CapSensor_Test");
        screen.findViewById(R.id.halfauto_template_Button_fail).performClick();
        SmmiHost.idle();
        assertEquals("CapSensor_Test,CAP01,Fail button is pressed!", SmmiHost.resultLine("CapSensor_Test"));
    }

    /** Starts the item with steps from a per-model config; without the log the app loads that config. */
    private static Activity startSteps(String steps) throws Exception {
        // Files.delete throws if the log is missing, so this depends on setUp's startApp having
        // created it.
        Files.delete(SmmiHost.RESULT_LOG.toPath());
        return CommandHost.startModelItem("CapPad", "CapSensor_Test", steps, "CAP01");
    }

    /** Polls queued while the main thread is busy: the one after the last step passes is dropped. */
    @Test
    public void pollsQueuedPastTheLastStepPassOnce() throws Exception {
        Files.write(STATUS, "Near\n".getBytes());
        startSteps("1");
        // Far is written right after a one-step start. The sleep lets several polls queue behind
        // the main thread, and idle then runs them; the log must still hold a single Pass.
        Files.write(STATUS, "Far\n".getBytes());
        Thread.sleep(1500);
        SmmiHost.idle();
        assertEquals("CapSensor_Test,0,Pass", SmmiHost.resultLine("CapSensor_Test"));
    }

    @Test
    public void noStatusFileLeavesANearStepOpen() throws Exception {
        Activity screen = startSteps("0");
        // await returns false when the condition never holds. With no status file, the first image
        // stays hidden for the whole 1500 bound.
        assertFalse(SmmiHost.await(() -> screen.findViewById(R.id.imgWell1).getVisibility() == View.VISIBLE, Duration.ZERO, 1500));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        SmmiHost.unlinkFilesFolder();
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(CapSensor_Test.class, "CapSensor_Test"));
    }
}
