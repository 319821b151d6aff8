/*
 * Starts the Fuse_Test item through CommandHost as model FusePad and checks the line it writes to
 * the result log, which has the form name, code, message. A separate case loads the item with a
 * dataset that fails, and expects the init failure text. The tearDown undoes the CommandHost setup
 * after each test.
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
public class FuseTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    // The fuse nodes are absent here; the screen fails only on 0x00000000.
    @Test
    public void absentFuseNodesPass() throws Exception {
        // The arguments are the model, the item, its parameter "0" and its error code FUS01; a
        // passing run writes 0, not FUS01, in the code column.
        CommandHost.startModelItem("FusePad", "Fuse_Test", "0", "FUS01");

        assertEquals("Fuse_Test,0,Pass", SmmiHost.awaitResult("Fuse_Test", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(Fuse_Test.class, "Fuse_Test"));
    }
}
