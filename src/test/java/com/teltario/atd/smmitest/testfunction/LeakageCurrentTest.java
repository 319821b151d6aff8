/*
 * Stages a per-model LeakageCurrent_Test config for LC_BOARD and runs it under a controlled
 * battery state, main-looper time and timer mode. Through the Fail button it checks that the wake
 * lock and airplane mode are taken on start and given back on fail. It also checks the failures
 * from an unreadable current and from a Param with only one bound. tearDown clears the timer
 * property, removes the sticky battery broadcast and unstages the config, so none of them carries
 * into another test.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;
import java.util.Map;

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
    /**
     * System property that Robolectric reads to choose the CountDownTimer; only failButtonFails
     * sets it, to false.
     */
    private static final String REAL_TIMER = "robolectric.useRealCountDownTimer";
    private static final String MODEL = "LC_BOARD";
    /**
     * Param "-50;0" holds two bounds separated by a semicolon; LKC01 is the error code that
     * failures report.
     */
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
        // Removes the sticky battery broadcast that SmmiHost.battery left, so a later test does
        // not see this battery state.
        RuntimeEnvironment.getApplication().removeStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Starts the screen with the battery in the given state (BatteryManager.BATTERY_...), then lets 3 s pass. */
    private static Activity startWithBattery(int status, int plugged) throws Exception {
        // The battery state is set before the app starts, so the screen reads it when it opens.
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_STATUS, status, BatteryManager.EXTRA_PLUGGED, plugged));
        SmmiHost.stageModelConfig(MODEL, CONFIG);
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("LeakageCurrent_Test");
        // Moves main-looper time forward 3 s, so any step the screen posts within that time runs
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return screen;
    }

    /** The "state" extra of the last airplane mode broadcast. */
    private static boolean airplaneState() {
        // Keeps only airplane mode broadcasts, and reduce keeps the last of them; get() throws if
        // none was sent.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(sent.getAction()))
                .reduce((first, second) -> second).get().getBooleanExtra("state", false);
    }

    @Test
    public void failButtonFails() throws Exception {
        // Set before the app starts, so the screen's timers only tick when told and no measuring
        // begins.
        System.setProperty(REAL_TIMER, "false");
        Context app = RuntimeEnvironment.getApplication();
        SmmiHost.stageModelConfig(MODEL, CONFIG);
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("LeakageCurrent_Test");
        SmmiHost.idle();

        // While the item runs, the wake lock is held, the airplane mode setting is 1 and the last
        // broadcast says on.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
        assertTrue(airplaneState());
        screen.findViewById(R.id.manual_template_Button_fail).performClick();
        SmmiHost.idle();
        // After Fail, all three are reversed: wake lock released, setting 0 and the last broadcast
        // says off.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
        assertFalse(airplaneState());
        assertEquals("LeakageCurrent_Test,LKC01,OP choose fail!", SmmiHost.resultLine("LeakageCurrent_Test"));
    }

    @Test
    public void waitsWhileUsbChargesThenFailStopsTheUnplugTimer() throws Exception {
        // Charging over USB puts up the unplug prompt instead of a measurement.
        Activity screen = startWithBattery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        TextView text = screen.findViewById(R.id.manual_template_TextView01);
        assertEquals("Please unplug USB cable", text.getText().toString());

        screen.findViewById(R.id.manual_template_Button_fail).performClick();
        // 150 s of looper time passes after the Fail; still only one sent description shows that
        // the unplug timer posted no result later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertEquals(1, SmmiHost.sentDescriptions().size());
    }

    @Test
    public void unreadableCurrentFails() throws Exception {
        // Discharging and unplugged, so measuring starts at once; the current reads as an empty
        // string and parsing it throws.
        startWithBattery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("LeakageCurrent_Test,LKC01,java.lang.NumberFormatException: For input string: \"\"",
                SmmiHost.resultLine("LeakageCurrent_Test"));
    }

    @Test
    public void oneBoundFails() throws Exception {
        // With Param "-50", splitting on ";" gives a single element, so reading the second bound
        // at index 1 throws.
        SmmiHost.stageModelConfig(MODEL, CONFIG.replace("-50;0", "-50"));
        SmmiHost.startApp();
        SmmiHost.startItem("LeakageCurrent_Test");
        assertEquals("LeakageCurrent_Test,LKC01,java.lang.ArrayIndexOutOfBoundsException: Index 1 out of bounds for length 1",
                SmmiHost.resultLine("LeakageCurrent_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(LeakageCurrent_Test.class, "LeakageCurrent_Test"));
        // Only the init failure is sent; nothing follows it.
        assertEquals(1, SmmiHost.sentDescriptions().size());
    }
}
