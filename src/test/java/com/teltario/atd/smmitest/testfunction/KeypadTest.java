/*
 * Exercises Keypad_Test in three ways: with its shipped KEYPAD section, with an input extra that
 * takes the place of Param, and with a dataset that fails. Keys reach the screen as down/up pairs.
 * The screen's text prompt changes to the next key after each pair. The dataset case puts an
 * executable script at the mode switch path and reads back the modes it logged. tearDown deletes
 * both files.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest {

    /** Stands in for the device's keypad test mode switch; it notes each mode it is given. */
    private static final Path MODE_SWITCH = Paths.get("/data/data/Keypad_Test");
    /**
     * The script written to MODE_SWITCH appends each argument here, one line per call.
     */
    private static final Path MODES = Paths.get("/data/data/keypad_modes");

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        Files.deleteIfExists(MODE_SWITCH);
        Files.deleteIfExists(MODES);
    }

    /** Starts the app and the screen with the given input in place of the item's Param. */
    private static Activity startWithInput(String input) throws Exception {
        SmmiHost.startApp();
        Intent started = SmmiHost.startItemIntent("Keypad_Test");
        // The extra's key comes from the intent_extra_Input string resource, so the key matches
        // whatever the app reads.
        started.putExtra(RuntimeEnvironment.getApplication().getString(R.string.intent_extra_Input), input);
        return SmmiHost.launch(started);
    }

    /**
     * Each key press is a full down then up pair sent to the screen.
     */
    private static void pressAndRelease(Activity screen, int code) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The shipped KEYPAD section: volume up, then volume down; NO_LED passes after the last. */
    @Test
    public void shippedKeysInOrderPass() throws Exception {
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("Keypad_Test");
        TextView description = (TextView) screen.findViewById(R.id.keypad_textview);

        // The prompt is checked before and after the first key, to show that the screen moved on
        // to the second key.
        assertEquals("Press Volume up", description.getText().toString());
        pressAndRelease(screen, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("Press Volume down", description.getText().toString());
        pressAndRelease(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
        SmmiHost.idle();
        assertEquals("Keypad_Test,0,Pass", SmmiHost.resultLine("Keypad_Test"));
    }

    /** The single-key mode ("mode;label;code") shows its key; the Fail button names it. */
    @Test
    public void singleKeyModeFailButtonFails() throws Exception {
        // The input has three parts: mode NO_LED, label VolumeUp, and code 24, which is Android's
        // volume up key code, so the prompt shows that key.
        Activity screen = startWithInput("NO_LED;VolumeUp;24");

        assertEquals("Press Volume up", ((TextView) screen.findViewById(R.id.keypad_textview)).getText().toString());
        screen.findViewById(R.id.keypad_fail_btn).performClick();
        SmmiHost.idle();
        // The label from the input, VolumeUp, is what the Fail message names.
        assertEquals("Keypad_Test,KEY01,Fail button is pressed when VolumeUp is testing!", SmmiHost.resultLine("Keypad_Test"));
    }

    /** Without NO_LED the LED check follows; the last key pressed again there changes nothing. */
    @Test
    public void lastKeyAgainDuringTheLedCheckThenPass() throws Exception {
        // Input LED has no NO_LED, so the shipped keys are tested and the LED check follows the
        // last one.
        Activity screen = startWithInput("LED");
        pressAndRelease(screen, KeyEvent.KEYCODE_VOLUME_UP);
        pressAndRelease(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
        // A second volume down arrives during the LED check; the result still comes only from the
        // Pass button.
        pressAndRelease(screen, KeyEvent.KEYCODE_VOLUME_DOWN);

        screen.findViewById(R.id.manual_template_Button_pass).performClick();
        SmmiHost.idle();
        assertEquals("Keypad_Test,0,Pass", SmmiHost.resultLine("Keypad_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoadAndLeavesTheTestModeOff() throws Exception {
        // The script appends its first argument to MODES, so each mode the item sets is recorded.
        Files.write(MODE_SWITCH, ("#!/bin/sh\necho $1 >> " + MODES + "\n").getBytes());
        MODE_SWITCH.toFile().setExecutable(true);

        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(Keypad_Test.class, "Keypad_Test"));
        // Exactly one line, "0": the only mode set was 0, and no earlier mode was set before it.
        assertEquals(List.of("0"), Files.readAllLines(MODES));
    }
}
