/*
 * Runs BoardMic_Test with Robolectric's audio and media player shadows. A recording that is played
 * back and confirmed passes, a wired headset brings up a failing alert, and a dataset that cannot
 * load fails. tearDown resets the shadows' static state and unlinks the files folder.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioMicTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowMediaPlayer.resetStaticState();
        ShadowAudioManager.reset();
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /** The item's Param with 300 ms in place of the shipped 3000, so that both real waits stay short. */
    @Test
    public void recordsPlaysBackThenPass() throws Exception {
        // Every media source reports 300 ms, so the playback of the recording ends quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        SmmiHost.startApp();
        Intent started = SmmiHost.startItemIntent("BoardMic_Test");
        // The input extra replaces the item's Param before launch; its first field is the 300 ms
        // wait.
        started.putExtra(RuntimeEnvironment.getApplication().getString(R.string.intent_extra_Input), "300;0;MIC;MODE_NORMAL");
        SmmiHost.launch(started);

        // Playback is expected to switch the speakerphone on.
        assertTrue(audio().isSpeakerphoneOn());
        // Clicking the dialog's positive button, which is awaited for up to 5 s, logs a pass.
        SmmiHost.clickDialog(AlertDialog.BUTTON_POSITIVE, 5000);
        assertEquals("BoardMic_Test,0,Pass", SmmiHost.resultLine("BoardMic_Test"));
    }

    @Test
    public void wiredHeadsetFails() throws Exception {
        // Set before the item starts, so the item sees the headset from the beginning.
        audio().setWiredHeadsetOn(true);
        SmmiHost.startApp();
        SmmiHost.startItem("BoardMic_Test");

        // The alert's neutral button logs code MIC01 with a null message.
        SmmiHost.clickDialog(AlertDialog.BUTTON_NEUTRAL, 1000);
        assertEquals("BoardMic_Test,MIC01,null", SmmiHost.resultLine("BoardMic_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(AudioMic_Test.class, "BoardMic_Test"));
    }
}
