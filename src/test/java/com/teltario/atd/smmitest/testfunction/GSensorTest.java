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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GSensorTest {
    private Sensor accelerometer;

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowSensorManager.reset();
    }

    private Activity start() throws Exception {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(accelerometer);
        SmmiHost.startApp();
        return SmmiHost.startItem("GSensor_Test");
    }

    @Test
    public void everyAxisBothWaysPasses() throws Exception {
        Activity screen = start();
        ShadowSensorManager sensors = shadowOf((SensorManager) screen.getSystemService(Context.SENSOR_SERVICE));
        float g = 9.8f;
        for (float[] values : new float[][] {{g, 0, 0}, {-g, 0, 0}, {0, g, 0}, {0, -g, 0}, {0, 0, g}, {0, 0, -g}}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        SmmiHost.idle();

        assertEquals("GSensor_Test,0,Pass", SmmiHost.resultLine("GSensor_Test"));
    }

    @Test
    public void failButtonFails() throws Exception {
        start().findViewById(R.id.btn_gsensor_fail).performClick();
        SmmiHost.idle();

        assertEquals("GSensor_Test,GSN01,Fail button is pressed!", SmmiHost.resultLine("GSensor_Test"));
    }
}
