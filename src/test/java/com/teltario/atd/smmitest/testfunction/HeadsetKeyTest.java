/*
 * Checks HeadsetKey_Test in three cases. With a wired headset reported on, a headset hook key
 * gives a Pass. With none, the screen shows a dialog whose neutral button records the route
 * failure. setUp starts the app. tearDown resets the audio and dialog shadows so headset state and
 * dialogs do not carry over.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class HeadsetKeyTest {

    @Before
    public void setUp() throws Exception {
        SmmiHost.startApp();
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowAudioManager.reset();
        ShadowAlertDialog.reset();
    }

    @Test
    public void headsetKeyPasses() throws Exception {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Set before the screen starts, so the headset is already reported when it opens.
        am.setWiredHeadsetOn(true);
        Activity screen = SmmiHost.startItem("HeadsetKey_Test");
        // Only the key-down event is sent; the Pass is expected from it alone.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        SmmiHost.idle();
        assertEquals("HeadsetKey_Test,0,Pass", SmmiHost.resultLine("HeadsetKey_Test"));
    }

    @Test
    public void noHeadsetDialogFails() throws Exception {
        SmmiHost.startItem("HeadsetKey_Test");
        // No headset was set, so the latest dialog is the one the screen raised on start; its
        // neutral button ends the item with HSK01.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        SmmiHost.idle();
        assertEquals("HeadsetKey_Test,HSK01,The AudioManager ROUTE is not ROUTE_HEADSET",
                SmmiHost.resultLine("HeadsetKey_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        // setUp linked the files folder, so it is unlinked before the dataset failure is brought
        // about.
        SmmiHost.unlinkFilesFolder();
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(HeadsetKey_Test.class, "HeadsetKey_Test"));
    }
}
