/*
 * Runs SIS_Test with its command layer stubbed through CommandHost. It asserts that the screen's
 * thread sends exactly one result: once when a vendor node is absent, and once when the dataset
 * cannot load. Each test waits a fixed two seconds afterwards, so a stray second result would have
 * time to arrive before the count is checked.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;


import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SisTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    /** The screen's thread stops at the first missing part and sends that one result. */
    @Test
    public void absentVendorNodeFails() throws Exception {
        // Starts the item on model ME301T with Param "0" and error code SIS01.
        CommandHost.startModelItem("ME301T", "SIS_Test", "0", "SIS01");

        // The condition is always false, so this only waits out the timeout to give any further
        // result time to be sent.
        SmmiHost.await(() -> false, Duration.ofSeconds(2), 2000);
        assertEquals("SIS_Test,SIS01,Can't find correct panel vendor information", SmmiHost.resultLine("SIS_Test"));
        // One description means the thread stopped at the first missing part.
        assertEquals(1, SmmiHost.sentDescriptions().size());
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        ShadowBuild.setModel("ME301T");
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(SIS_Test.class, "SIS_Test"));
        SmmiHost.await(() -> false, Duration.ofSeconds(2), 2000);
        assertEquals(1, SmmiHost.sentDescriptions().size());
    }
}
