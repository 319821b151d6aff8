/*
 * Drives Touch_Calibrate through its confirmation dialog. The battery is staged first: unplugged,
 * the echo command runs and passes; on USB power the item fails. The tests reach the device shell
 * path /system/bin/sh by linking it to the host's /bin/sh when it is absent. Every folder and link
 * made for that is recorded in made, and tearDown deletes them innermost first after CommandHost's
 * own teardown.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;
import android.view.KeyEvent;

import com.teltario.atd.smmitest.SmmiHost;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class TouchCalibrateTest {
    private static final Path SH = Paths.get("/system/bin/sh");
    private static final String ITEM = "Touch_Calibrate";
    /** The shell link and the folders made for it, outermost first. */
    private final List<Path> made = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
        // Walks backwards, because made lists the link last and folders outermost first: the link
        // goes before its folder, and each folder before its parent.
        for (int i = made.size() - 1; i >= 0; i--) {
            Files.deleteIfExists(made.get(i));
        }
    }

    /** Links the device's shell to the host's, as the host's part may, unless it exists. */
    private void linkShell() throws Exception {
        // NOFOLLOW_LINKS counts an existing link even if its target is missing, so nothing already
        // there is replaced or later deleted.
        if (Files.exists(SH, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Climbs from /system/bin while the folder is missing, putting each at the front. With
        // neither folder present, made becomes [/system, /system/bin].
        for (Path p = SH.getParent(); !Files.exists(p); p = p.getParent()) {
            made.add(0, p);
        }
        Files.createDirectories(SH.getParent());
        // The link is recorded last, so tearDown removes it before the folders that hold it.
        made.add(Files.createSymbolicLink(SH, Paths.get("/bin/sh")));
    }

    private static void volumeUpOnDialog() {
        // Sends a volume-up key release to the most recent dialog, which is the screen's prompt to
        // go on.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void unpluggedCalibrationCommandPasses() throws Exception {
        linkShell();
        // EXTRA_PLUGGED 0 reports the device as on battery, which the calibration needs before it
        // runs.
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_PLUGGED, 0));
        // Param is the command and a number separated by ";", with TCA01 as the error code.
        CommandHost.startModelItem("TouchPad", ITEM, "echo calibrate;100", "TCA01");

        volumeUpOnDialog();

        assertEquals("Touch_Calibrate,0,Pass", SmmiHost.awaitResult(ITEM, Duration.ofSeconds(2), 10000));
    }

    @Test
    public void usbConnectedFails() throws Exception {
        // USB power makes the item refuse to calibrate after the dialog, failing with no
        // description.
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        CommandHost.startModelItem("TouchPad", ITEM, "echo calibrate;100", "TCA01");

        volumeUpOnDialog();

        assertEquals("Touch_Calibrate,TCA01,null", SmmiHost.awaitResult(ITEM, Duration.ofSeconds(2), 10000));
    }

    /** ME370T unplugged would calibrate at once and send a second result. */
    @Test
    public void failsWhenTheDatasetCannotLoad() {
        // On model ME370T and unplugged, the screen would calibrate without a dialog. The count
        // check shows the dataset failure stops that.
        ShadowBuild.setModel("ME370T");
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_PLUGGED, 0));
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(Touch_Calibrate.class, ITEM));
        assertEquals(1, SmmiHost.sentDescriptions().size());
    }
}
