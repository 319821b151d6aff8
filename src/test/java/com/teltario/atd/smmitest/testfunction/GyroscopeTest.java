package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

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
public class GyroscopeTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowSensorManager.reset();
    }

    @Test
    public void oneGyroscopeEventPasses() throws Exception {
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyroscope);
        SmmiHost.startApp();
        SmmiHost.startItem("Gyroscope_Test");

        assertTrue(RadioSensorHost.await(() -> !sensors.getListeners().isEmpty(), 5000));
        // The listener is the screen's worker thread: once it ends, it has noted the registration.
        ((Thread) sensors.getListeners().get(0)).join(5000);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] {0.1f, 0.2f, 0.3f}).build());

        assertEquals("Gyroscope_Test,0,Pass", RadioSensorHost.awaitResult("Gyroscope_Test", 5000));
    }

    @Test
    public void noGyroscopeFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("Gyroscope_Test");

        assertEquals("Gyroscope_Test,GYR01,sensors.size() <= 0", RadioSensorHost.awaitResult("Gyroscope_Test", 5000));
    }
}
