/*
 * Checks Vibrator_Test against Robolectric's shadow vibrator. The screen starts a repeating
 * pattern when it opens, and its switch stops it. The Fail button and a screen destroyed right
 * after creation both leave the motor off. tearDown resets the shadow vibrator so each test starts
 * from a motor that is not running.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.Switch;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibratorTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowVibrator.reset();
    }

    private static ShadowVibrator vibrator() {
        // The service is fetched by name and cast, giving the same Vibrator the screen uses.
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void patternRunsTheSwitchStopsItThenPass() throws Exception {
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("Vibrator_Test");

        assertTrue(vibrator().isVibrating());
        // Vibration is 100 ms on and off, then 100 on and 1000 off; repeat 0 loops from the start
        // of the pattern until stopped.
        assertArrayEquals(new long[] {100, 100, 100, 1000}, vibrator().getPattern());
        assertEquals(0, vibrator().getRepeat());
        ((Switch) screen.findViewById(R.id.sw_Vibrator)).setChecked(false);
        assertFalse(vibrator().isVibrating());

        screen.findViewById(R.id.manual_template_Button_pass).performClick();
        SmmiHost.idle();
        assertEquals("Vibrator_Test,0,Pass", SmmiHost.resultLine("Vibrator_Test"));
    }

    @Test
    public void failButtonFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("Vibrator_Test").findViewById(R.id.manual_template_Button_fail).performClick();
        SmmiHost.idle();

        // Pressing Fail also leaves the motor stopped.
        assertFalse(vibrator().isVibrating());
        assertEquals("Vibrator_Test,VIB01,Fail button is pressed!", SmmiHost.resultLine("Vibrator_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(Vibrator_Test.class, "Vibrator_Test"));
    }

    /** The screen finishes in onCreate, so it is destroyed without a pause: the motor stops there. */
    @Test
    public void datasetFailureStopsTheMotorAtDestroy() {
        // Intent built directly rather than through startApp, carrying the item name and Input "0"
        // the screen expects.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Vibrator_Test.class)
                .putExtra("intent_extra_TestItem", "Vibrator_Test").putExtra("intent_extra_Input", "0");
        // Only create and destroy run, so the test shows the stop happens in the destroy step.
        Robolectric.buildActivity(Vibrator_Test.class, intent).create().destroy();
        assertFalse(vibrator().isVibrating());
    }
}
