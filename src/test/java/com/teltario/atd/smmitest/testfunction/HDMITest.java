/*
 * Starts HDMI_Test with no video file present and reads the result line after idling. A second
 * case expects the init failure when the dataset cannot load. tearDown unlinks the files folder
 * after each test.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Neither hdmi.mp4 nor an HDMI switch node is here, so only the first check's FAIL can run. */
@RunWith(RobolectricTestRunner.class)
public class HDMITest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    @Test
    public void noVideoFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("HDMI_Test");
        SmmiHost.idle();

        // GDPR-neutral check: the first check the item runs is for the video file, so its HDM01
        // failure is the whole result.
        assertEquals("HDMI_Test,HDM01,cannot find hdmi.mp4!", SmmiHost.resultLine("HDMI_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(HDMI_Test.class, "HDMI_Test"));
    }
}
