/*
 * Tests of the command screen CMD_Test, which runs the shell command given in the item's Param and
 * judges its output. Param is split on semicolons into a command followed either by two numeric
 * bounds or by a text the output must contain. Most cases stage the Param through
 * CommandHost.startModelItem and wait for the result with awaitResult. The calibration case starts
 * CMD_Test directly with the item's intent and watches the broadcasts the app sends. tearDown
 * removes the files folder, the battery broadcast and any staged config.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CmdTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    @Test
    public void memorySizeFromMeminfoPasses() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("CMD_MemorySize_Test");

        // Uses the shipped config's Param for this item, with no staged config.
        assertEquals("CMD_MemorySize_Test,0,Pass", SmmiHost.awaitResult("CMD_MemorySize_Test", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void memorySizeOutOfBoundsFails() throws Exception {
        // Bounds 1 and 2 sit below the value read from /proc/meminfo, so the screen reports it out
        // of range.
        CommandHost.startModelItem("CmdPad", "CMD_MemorySize_Test", "cat /proc/meminfo;1;2", "MEM01");

        assertEquals("CMD_MemorySize_Test,MEM01,Value out of boundary!!", SmmiHost.awaitResult("CMD_MemorySize_Test", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void noNumberToBoundFails() throws Exception {
        CommandHost.startModelItem("CmdPad", "CMD_MemorySize_Test", "cat /proc/none;1;2", "MEM01");

        // A missing file gives empty output. Parsing "" as a number throws, and the exception text
        // becomes the description.
        assertEquals("CMD_MemorySize_Test,MEM01,java.lang.NumberFormatException: For input string: \"\"",
                SmmiHost.awaitResult("CMD_MemorySize_Test", Duration.ofSeconds(2), 10000));
    }

    // Any CMD_ name runs CMD_Test; these reuse the one whose resources the app ships.
    @Test
    public void commandOutputHoldingTheTextPasses() throws Exception {
        CommandHost.startModelItem("CmdPad", "CMD_MemorySize_Test", "echo hello;hello", "MEM01");

        assertEquals("CMD_MemorySize_Test,0,Pass", SmmiHost.awaitResult("CMD_MemorySize_Test", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void commandOutputWithoutTheTextFails() throws Exception {
        CommandHost.startModelItem("CmdPad", "CMD_MemorySize_Test", "echo hello;bye", "MEM01");

        // The output "hello" does not contain "bye", and the fail description is null.
        assertEquals("CMD_MemorySize_Test,MEM01,null", SmmiHost.awaitResult("CMD_MemorySize_Test", Duration.ofSeconds(2), 10000));
    }

    /** The item has no screen resources, so CMD_Test is started as the item screen starts it. */
    @Test
    public void calibrationOpenShortOnTheP1801ShowsItsToastThenFails() throws Exception {
        // This case stages its own config instead of going through CommandHost, so it must unstage
        // the config itself.
        SmmiHost.stageModelConfig("ASUS Tablet P1801-T", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CONFIG><SCRIPT Sku=\"UK\">"
                + "<TEST_ITEM Name=\"CMD_Calibration_openShort\" Param=\"a;b;c;d;e;f\" ErrorCode=\"COS02\" Disable=\"0\" AutoTest=\"1\"/></SCRIPT></CONFIG>");
        SmmiHost.startApp();
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the screen through create, start and resume, as starting the item would.
        Robolectric.buildActivity(CMD_Test.class, SmmiHost.screenIntent(CMD_Test.class, "CMD_Calibration_openShort")).setup();
        String fail = app.getString(R.string.intent_extra_Fail);
        // Scans every broadcast the app has sent for one whose Result extra equals the app's Fail
        // string.
        boolean failed = SmmiHost.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                sent -> fail.equals(sent.getStringExtra(app.getString(R.string.intent_extra_Result)))), Duration.ofSeconds(2), 10000);
        // Unstaged before the asserts, so a failing assert cannot leave the config staged for
        // later cases.
        SmmiHost.unstageModelConfig("ASUS Tablet P1801-T");

        assertTrue(failed);
        assertEquals("Volume UP", ShadowToast.getTextOfLatestToast());
    }

    /** The result goes out 2 s late, from the test info that the later parse made. */
    @Test
    public void failsWhenTheDatasetCannotLoad() {
        // The list must hold exactly one description, the init failure.
        assertEquals(List.of("init SMMI fail!"), SmmiHost.delayedDatasetFailure(CMD_Test.class, "CMD_MemorySize_Test"));
    }
}
