/*
 * Feeds light sensor readings to LightSensor_Test, or taps its Fail button, and reads the result
 * line. setUp registers the light sensor before the app starts, so the screen finds it. tearDown
 * unlinks the files folder and resets the sensor shadow.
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
public class LightSensorTest {
    /**
     * Set in setUp and reused by the tests to send readings to the sensor the screen registered
     * on.
     */
    private Sensor sensor;

    @Before
    public void setUp() throws Exception {
        sensor = SmmiHost.addSensor(Sensor.TYPE_LIGHT);
        SmmiHost.startApp();
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowSensorManager.reset();
    }

    @Test
    public void brightThenDarkPasses() throws Exception {
        SmmiHost.startItem("LightSensor_Test");
        // A bright reading of 150 then a dark one of 5, with an idle after each so the screen
        // handles the first before the second arrives; both are needed for the Pass.
        SmmiHost.sendSensorEvent(sensor, 150);
        SmmiHost.idle();
        SmmiHost.sendSensorEvent(sensor, 5);
        SmmiHost.idle();
        assertEquals("LightSensor_Test,0,Pass", SmmiHost.resultLine("LightSensor_Test"));
    }

    @Test
    public void failButtonFails() throws Exception {
        Activity screen = SmmiHost.startItem("LightSensor_Test");
        screen.findViewById(R.id.halfauto_template_Button_fail).performClick();
        SmmiHost.idle();
        assertEquals("LightSensor_Test,LGT01,Fail button is pressed!", SmmiHost.resultLine("LightSensor_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        // setUp linked the files folder, so it is unlinked before the dataset failure is brought
        // about.
        SmmiHost.unlinkFilesFolder();
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(LightSensor_Test.class, "LightSensor_Test"));
    }
}
