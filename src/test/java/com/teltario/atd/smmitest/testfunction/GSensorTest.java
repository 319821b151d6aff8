/*
 * Drives GSensor_Test with accelerometer events, or with its Fail button, then reads its result
 * line. start() registers the sensor before the app and screen start, and each test idles before
 * it reads the result. tearDown unlinks the files folder and resets the sensor shadow, so no
 * accelerometer carries over to the next test.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.hardware.Sensor;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GSensorTest {
    /**
     * Registered in start() and kept so the tests can send events to the same sensor the screen
     * found.
     */
    private Sensor accelerometer;

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowSensorManager.reset();
    }

    /**
     * Adds the accelerometer first, then starts the app and the item, and returns the screen so a
     * test can reach its buttons.
     */
    private Activity start() throws Exception {
        accelerometer = SmmiHost.addSensor(Sensor.TYPE_ACCELEROMETER);
        SmmiHost.startApp();
        return SmmiHost.startItem("GSensor_Test");
    }

    @Test
    public void everyAxisBothWaysPasses() throws Exception {
        start();
        float g = 9.8f;
        // Six readings at plus and minus 9.8 on x, y and z in turn, one for each direction; the
        // Pass is read only after all six have been sent.
        for (float[] values : new float[][] {{g, 0, 0}, {-g, 0, 0}, {0, g, 0}, {0, -g, 0}, {0, 0, g}, {0, 0, -g}}) {
            SmmiHost.sendSensorEvent(accelerometer, values);
        }
        SmmiHost.idle();

        assertEquals("GSensor_Test,0,Pass", SmmiHost.resultLine("GSensor_Test"));
    }

    @Test
    public void failButtonFails() throws Exception {
        // Tapping the Fail button ends the item with code GSN01 and the fixed "Fail button is
        // pressed!" message.
        start().findViewById(R.id.btn_gsensor_fail).performClick();
        SmmiHost.idle();

        assertEquals("GSensor_Test,GSN01,Fail button is pressed!", SmmiHost.resultLine("GSensor_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(GSensor_Test.class, "GSensor_Test"));
    }
}
