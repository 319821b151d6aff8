/*
 * Runs Speaker_Test and Headset_Test against Robolectric's media player shadow, and checks that
 * Receiver1_Test fails when the dataset cannot load. The clip's length is registered by its
 * resource URI. tearDown resets the static shadow state and unlinks the files folder.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowMediaPlayer.resetStaticState();
        ShadowAudioManager.reset();
    }

    /** The clip plays for 200 ms of the simulated clock, which the player thread's SystemClock.sleep moves on. */
    @Test
    public void speakerPlaysTheClipThenPass() throws Exception {
        // Registered under the exact android.resource URI of the raw clip, so the shadow player
        // knows its length when the item sets that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.teltario.atd.smmitest/" + R.raw.heyasus2),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        SmmiHost.startApp();
        SmmiHost.startItem("Speaker_Test");

        // The positive button, awaited for up to 5 s after playback, logs a pass.
        SmmiHost.clickDialog(AlertDialog.BUTTON_POSITIVE, 5000);
        assertEquals("Speaker_Test,0,Pass", SmmiHost.resultLine("Speaker_Test"));
    }

    @Test
    public void headsetMissingAlertFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("Headset_Test");

        // With no headset present, the alert's neutral button fails the item with HST01 and a null
        // message.
        SmmiHost.clickDialog(AlertDialog.BUTTON_NEUTRAL, 1000);
        assertEquals("Headset_Test,HST01,null", SmmiHost.resultLine("Headset_Test"));
    }

    /** Receiver1_Test also restores the audio route on finishing, which needs the audio manager. */
    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(AudioPlay_Test.class, "Receiver1_Test"));
    }
}
