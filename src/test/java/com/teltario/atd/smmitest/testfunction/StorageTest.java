/*
 * Runs the eMMC_Test item of the storage screen against the host's mount output and expects a
 * pass. It also checks that a dataset that cannot load gives exactly one delayed Fail.
 * CommandHost.tearDown undoes the command stubs after each test.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;


import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;
import java.util.List;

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

    // The host's "mount" has no vold line, which only SDcard_Test would use: eMMC_Test writes its path.
    @Test
    public void noVoldMountPassesOnTheWritablePath() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("eMMC_Test");

        // Polls every 2 s for up to 10000 ms while the check runs off the main thread.
        assertEquals("eMMC_Test,0,Pass", SmmiHost.awaitResult("eMMC_Test", Duration.ofSeconds(2), 10000));
    }

    /** The screen sends its Fail 2 s after the failed check. */
    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals(List.of("init SMMI fail!"), SmmiHost.delayedDatasetFailure(Storage_Test.class, "eMMC_Test"));
    }
}
