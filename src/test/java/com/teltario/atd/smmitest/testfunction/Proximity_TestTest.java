package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class Proximity_TestTest {
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);

    @Before
    public void setUp() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(sensor);
        SmmiHost.startApp();
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowSensorManager.reset();
    }

    private void send(Activity screen, float value) {
        SensorManager sm = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {value}).build());
        SmmiHost.idle();
    }

    @Test
    public void nearThenAwayPasses() throws Exception {
        Activity screen = SmmiHost.startItem("Proximity_Test");
        send(screen, 0);
        send(screen, 5);
        assertEquals("Proximity_Test,0,Pass", SmmiHost.resultLine("Proximity_Test"));
    }

    @Test
    public void failButtonFails() throws Exception {
        Activity screen = SmmiHost.startItem("Proximity_Test");
        screen.findViewById(R.id.halfauto_template_Button_fail).performClick();
        SmmiHost.idle();
        assertEquals("Proximity_Test,PRX01,Fail button is pressed!", SmmiHost.resultLine("Proximity_Test"));
    }
}
