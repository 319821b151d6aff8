/*
 * Runs NO_USB_CMD_Test under a set plug state and waits for its result line. When the cable is
 * unplugged, /proc/version output is checked for its expected text. When it is plugged, a dialog
 * asks for the cable to be removed, and the run goes on after its positive button. Malformed
 * parameters fail with the exception text in the message. tearDown undoes the CommandHost setup.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.BatteryManager;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoUsbCmdTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    @Test
    public void unpluggedProcVersionHoldsLinux() throws Exception {
        // Plugged is 0 before the app starts, so the screen reads no cable and goes straight to
        // the command.
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_PLUGGED, 0));
        SmmiHost.startApp();
        SmmiHost.startItem("NO_USB_CMD_Test");

        assertEquals("NO_USB_CMD_Test,0,Pass", SmmiHost.awaitResult("NO_USB_CMD_Test", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void pluggedAsksToRemoveTheCableThenMissingTextFails() throws Exception {
        // Plugged over USB on start, so the screen shows the removal dialog instead of running the
        // command.
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        CommandHost.startModelItem("UsbPad", "NO_USB_CMD_Test", "cat /proc/version;NoSuchKernel", "NUC01");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please remove USB Cable", shadowOf(dialog).getMessage().toString());

        // The cable is reported removed before the positive button, so the run goes on past the
        // check.
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_PLUGGED, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The param is a command then the text to look for; NoSuchKernel is not in the output, and
        // the failure message reads "null".
        assertEquals("NO_USB_CMD_Test,NUC01,null", SmmiHost.awaitResult("NO_USB_CMD_Test", Duration.ofSeconds(2), 10000));
    }

    /** Runs the item unplugged with the given parameter; returns its line in the result log. */
    private static String unpluggedResult(String param) throws Exception {
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_PLUGGED, 0));
        CommandHost.startModelItem("UsbPad", "NO_USB_CMD_Test", param, "NUC01");
        return SmmiHost.awaitResult("NO_USB_CMD_Test", Duration.ofSeconds(2), 10000);
    }

    @Test
    public void singleParameterFails() throws Exception {
        // A lone command splits into one part, so reading the second part at index 1 throws.
        assertEquals("NO_USB_CMD_Test,NUC01,java.lang.ArrayIndexOutOfBoundsException: Index 1 out of bounds for length 1",
                unpluggedResult("cat /proc/version"));
    }

    @Test
    public void boundTestOfTextFails() throws Exception {
        // Three parts are read as command, lower bound 1 and upper bound 10; the output "abc" must
        // then parse as a number and cannot.
        assertEquals("NO_USB_CMD_Test,NUC01,java.lang.NumberFormatException: For input string: \"abc\"",
                unpluggedResult("echo abc;1;10"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(NO_USB_CMD_Test.class, "NO_USB_CMD_Test"));
        // Only the init failure is sent; no second description follows it.
        assertEquals(1, SmmiHost.sentDescriptions().size());
    }
}
