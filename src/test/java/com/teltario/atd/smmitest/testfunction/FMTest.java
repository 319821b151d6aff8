package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

/** The screen's onCreate sleeps 5 s on the main thread, so each case takes that long. */
@RunWith(RobolectricTestRunner.class)
public class FMTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowAudioManager.reset();
    }

    /** The fmtest program is absent here: Pass runs it, and its exit code is only logged. */
    @Test
    public void headsetOnThenPass() throws Exception {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        SmmiHost.startApp();
        SmmiHost.startItem("FM_Test").findViewById(R.id.manual_template_Button_pass).performClick();
        SmmiHost.idle();
        assertEquals("FM_Test,0,Pass", SmmiHost.resultLine("FM_Test"));
    }

    @Test
    public void noHeadsetCautionFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("FM_Test");

        SmmiHost.clickDialog(AlertDialog.BUTTON_NEUTRAL, 1000);
        assertEquals("FM_Test,FM01,null", SmmiHost.resultLine("FM_Test"));
    }
}
