/*
 * Exercises the Proximity_Test half-auto screen. A shadow proximity sensor is fed readings in a
 * set order, and the result line is checked. setUp adds the sensor and starts the app before every
 * test; tearDown unlinks the files folder and resets the shadow sensor manager. The default steps
 * expect near, then away, and an Input extra of "1;0" reverses them. The Fail button and a dataset
 * that cannot load both give a failure line.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.hardware.Sensor;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ProximityTest {
    private Sensor sensor;

    @Before
    public void setUp() throws Exception {
        // Added before the app starts, so the screen finds a proximity sensor when it opens.
        sensor = SmmiHost.addSensor(Sensor.TYPE_PROXIMITY);
        SmmiHost.startApp();
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowSensorManager.reset();
    }

    @Test
    public void nearThenAwayPasses() throws Exception {
        SmmiHost.startItem("Proximity_Test");
        // Reading 0 is the near step; each idle lets the screen handle the event before the next
        // one is sent.
        SmmiHost.sendSensorEvent(sensor, 0);
        SmmiHost.idle();
        // Reading 5 is the away step; after near then away, the default item passes.
        SmmiHost.sendSensorEvent(sensor, 5);
        SmmiHost.idle();
        assertEquals("Proximity_Test,0,Pass", SmmiHost.resultLine("Proximity_Test"));
    }

    /** Configured "1;0": away first, then near. */
    @Test
    public void configuredStepsAreFollowed() throws Exception {
        // Launches through an intent carrying its own Input, which replaces the item's configured
        // steps. Here away (5) must come before near (0).
        SmmiHost.launch(SmmiHost.startItemIntent("Proximity_Test").putExtra("intent_extra_Input", "1;0"));
        SmmiHost.sendSensorEvent(sensor, 5);
        SmmiHost.idle();
        SmmiHost.sendSensorEvent(sensor, 0);
        SmmiHost.idle();
        assertEquals("Proximity_Test,0,Pass", SmmiHost.resultLine("Proximity_Test"));
    }

    @Test
    public void failButtonFails() throws Exception {
        Activity screen = SmmiHost.startItem("Proximity_Test");
        screen.findViewById(R.id.halfauto_template_Button_fail).performClick();
        SmmiHost.idle();
        assertEquals("Proximity_Test,PRX01,Fail button is pressed!", SmmiHost.resultLine("Proximity_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        // Removes the files folder that setUp's startApp prepared, before the dataset failure is
        // checked.
        SmmiHost.unlinkFilesFolder();
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(Proximity_Test.class, "Proximity_Test"));
    }
}
