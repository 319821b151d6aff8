/*
 * Stages a per-model config for KB_DOCK and starts Keyboard_Test from it. openUsKeyboard picks the
 * first SKU in the screen's dialog and returns the focused keyboard layout. The tests feed key
 * releases to that layout before the IME, or tap its last child, the Fail button. tearDown
 * unstages the config and puts DATASET_SMMI's keyboard info back to null and its SKU back to UK,
 * so the next test starts from the same dataset state.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.teltario.atd.smmitest.SmmiHost;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Keyboard_Test runs from a per-model config; its KEYBOARD section is read from that file only. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    /**
     * The model name under which the config is staged and later unstaged.
     */
    private static final String MODEL = "KB_DOCK";
    /**
     * The SCRIPT is for SKU UK with Param NO_LED;SEQ and error code KBD01. The KEYBOARD section is
     * for SKU US and has one row of two enabled keys: Q with Android key code 45 and W with 51.
     */
    private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<CONFIG>\n"
            + "    <SCRIPT Sku=\"UK\">\n"
            + "        <TEST_ITEM Name=\"Keyboard_Test\" Param=\"NO_LED;SEQ\" ErrorCode=\"KBD01\" Disable=\"0\" AutoTest=\"0\"/>\n"
            + "    </SCRIPT>\n"
            + "    <KEYBOARD Sku=\"US\" LabelSize=\"18\" KeyWidth=\"80\" KeyHeight=\"60\">\n"
            + "        <ROW Orientation=\"Horizontal\">\n"
            + "            <KEY Label=\"Q\" Code=\"45\" Disable=\"0\"/>\n"
            + "            <KEY Label=\"W\" Code=\"51\" Disable=\"0\"/>\n"
            + "        </ROW>\n"
            + "    </KEYBOARD>\n"
            + "</CONFIG>\n";

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        SmmiHost.unstageModelConfig(MODEL);
        DATASET_SMMI.setKeyboardInfo(null);
        // UK matches the Sku of the config's SCRIPT section.
        DATASET_SMMI.setSKU("UK");
    }

    /** Opens the screen, picks the US SKU in its dialog and returns the keyboard layout it builds. */
    private static ViewGroup openUsKeyboard(String config) throws Exception {
        SmmiHost.stageModelConfig(MODEL, config);
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("Keyboard_Test");
        // Item 0 of the SKU dialog is taken as US; the layout is built only after this choice and
        // an idle.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SmmiHost.idle();
        // The screen hands the focus to its keyboard layout, which takes the keys before the IME.
        return (ViewGroup) screen.getWindow().getDecorView().findFocus();
    }

    @Test
    public void keyReleasesInOrderPass() throws Exception {
        ViewGroup keyboard = openUsKeyboard(CONFIG);

        // Releases are sent in the order of the config, Q then W; the last enabled key's release
        // gives the Pass.
        keyboard.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q));
        keyboard.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W));
        SmmiHost.idle();
        assertEquals("Keyboard_Test,0,Pass", SmmiHost.resultLine("Keyboard_Test"));
    }

    @Test
    public void disabledLastKeyIsSkippedToPass() throws Exception {
        // W is disabled, so Q is the last key tested, and its release alone gives the Pass.
        ViewGroup keyboard = openUsKeyboard(CONFIG.replace("Code=\"51\" Disable=\"0\"", "Code=\"51\" Disable=\"1\""));

        keyboard.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q));
        SmmiHost.idle();
        assertEquals("Keyboard_Test,0,Pass", SmmiHost.resultLine("Keyboard_Test"));
    }

    @Test
    public void failButtonFails() throws Exception {
        ViewGroup keyboard = openUsKeyboard(CONFIG);

        // The Fail button is the layout's last child; the message names Q because Q is still the
        // key under test.
        keyboard.getChildAt(keyboard.getChildCount() - 1).performClick();
        SmmiHost.idle();
        assertEquals("Keyboard_Test,KBD01,Fail button is pressed when Keyboard:Q is testing!", SmmiHost.resultLine("Keyboard_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(Keyboard_Test.class, "Keyboard_Test"));
    }
}
