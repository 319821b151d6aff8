package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * LeakageCurrent_Test runs from a per-model config. Its gauge node is absent here, so its timers
 * must not tick on their own: with the real timer off, Robolectric's CountDownTimer ticks only when
 * told, and the Fail button ends the test before any measuring.
 */
@RunWith(RobolectricTestRunner.class)
public class LeakageCurrentTest {
    private static final String REAL_TIMER = "robolectric.useRealCountDownTimer";
    private static final String MODEL = "LC_BOARD";
    private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<CONFIG>\n"
            + "    <SCRIPT Sku=\"UK\">\n"
            + "        <TEST_ITEM Name=\"LeakageCurrent_Test\" Param=\"-50;0\" ErrorCode=\"LKC01\" Disable=\"0\" AutoTest=\"0\"/>\n"
            + "    </SCRIPT>\n"
            + "</CONFIG>\n";

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        SmmiHost.unstageModelConfig(MODEL);
        System.clearProperty(REAL_TIMER);
    }

    @Test
    public void failButtonFails() throws Exception {
        System.setProperty(REAL_TIMER, "false");
        Context app = RuntimeEnvironment.getApplication();
        SmmiHost.stageModelConfig(MODEL, CONFIG);
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("LeakageCurrent_Test");
        SmmiHost.idle();

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
        screen.findViewById(R.id.manual_template_Button_fail).performClick();
        SmmiHost.idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
        assertEquals("LeakageCurrent_Test,LKC01,OP choose fail!", SmmiHost.resultLine("LeakageCurrent_Test"));
    }
}
