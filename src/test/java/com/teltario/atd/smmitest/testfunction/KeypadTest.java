package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeypadTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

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

        assertEquals("Press Volume up", description.getText().toString());
        pressAndRelease(screen, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("Press Volume down", description.getText().toString());
        pressAndRelease(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
        SmmiHost.idle();
        assertEquals("Keypad_Test,0,Pass", SmmiHost.resultLine("Keypad_Test"));
    }

    /** The single-key mode ("mode;label;code") now shows its key; the Fail button names it. */
    @Test
    public void singleKeyModeFailButtonFails() throws Exception {
        SmmiHost.startApp();
        Intent started = SmmiHost.startItemIntent("Keypad_Test");
        started.putExtra(RuntimeEnvironment.getApplication().getString(R.string.intent_extra_Input), "NO_LED;VolumeUp;24");
        Activity screen = SmmiHost.launch(started);

        assertEquals("Press Volume up", ((TextView) screen.findViewById(R.id.keypad_textview)).getText().toString());
        screen.findViewById(R.id.keypad_fail_btn).performClick();
        SmmiHost.idle();
        assertEquals("Keypad_Test,KEY01,Fail button is pressed when VolumeUp is testing!", SmmiHost.resultLine("Keypad_Test"));
    }
}
