/*
 * Tests of the FM radio item, which needs a wired headset and runs a tuner program at
 * /data/data/fmtest. headsetOn sets the shadow AudioManager. tunesToTheConfiguredChannel writes a
 * shell script at that path, which appends its arguments to a file in the app's files folder so
 * the test can read each call. tearDown resets the audio shadow, deletes the script and clears the
 * staged config.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

/** The screen's onCreate sleeps 5 s on the main thread, so each case takes that long. */
@RunWith(RobolectricTestRunner.class)
public class FMTest {

    /** Stands in for the device's tuner program: writes its arguments to a file of the app's. */
    private static final Path FMTEST = Paths.get("/data/data/fmtest");

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
        ShadowAudioManager.reset();
        Files.deleteIfExists(FMTEST);
    }

    private static void headsetOn() {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
    }

    /** The fmtest program is absent here: Pass runs it, and its exit code is only logged. */
    @Test
    public void headsetOnThenPass() throws Exception {
        headsetOn();
        SmmiHost.startApp();
        SmmiHost.startItem("FM_Test").findViewById(R.id.manual_template_Button_pass).performClick();
        SmmiHost.idle();
        assertEquals("FM_Test,0,Pass", SmmiHost.resultLine("FM_Test"));
    }

    @Test
    public void noHeadsetCautionFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("FM_Test");

        // With no headset the screen shows a caution dialog. Its neutral button fails the item
        // with a null description.
        SmmiHost.clickDialog(AlertDialog.BUTTON_NEUTRAL, 1000);
        assertEquals("FM_Test,FM01,null", SmmiHost.resultLine("FM_Test"));
    }

    @Test
    public void tunesToTheConfiguredChannel() throws Exception {
        // Each run of the script appends its arguments as one line to fmtest.args.
        Files.write(FMTEST, "#!/bin/sh\necho \"$@\" >> /data/data/com.teltario.atd.smmitest/files/fmtest.args\n".getBytes());
        // The script must be executable, or running it fails and no arguments are recorded.
        FMTEST.toFile().setExecutable(true);
        headsetOn();
        Activity screen = CommandHost.startModelItem("FmPad", "FM_Test", "985", "FM01");
        Path args = SmmiHost.FILES.resolve("fmtest.args");

        screen.findViewById(R.id.manual_template_Button_start).performClick();
        // The args file appears once Start has run the program.
        SmmiHost.await(() -> args.toFile().exists(), Duration.ofMillis(100), 5000);
        screen.findViewById(R.id.manual_template_Button_pass).performClick();
        // The Param 985 reaches the program as 98500, 985 times 100. Start passes "0 1 98500" and
        // Pass passes "0 0 98500".
        assertEquals(List.of("0 1 98500", "0 0 98500"), Files.readAllLines(args));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(FM_Test.class, "FM_Test"));
    }
}
