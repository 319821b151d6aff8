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
public class ECompassTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowSensorManager.reset();
    }

    @Test
    public void oneMagneticFieldEventPasses() throws Exception {
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(compass);
        SmmiHost.startApp();
        SmmiHost.startItem("ECompass_Test");

        assertTrue(RadioSensorHost.await(() -> !sensors.getListeners().isEmpty(), 5000));
        // The listener is the screen's worker thread: once it ends, it has noted the registration.
        ((Thread) sensors.getListeners().get(0)).join(5000);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {20f, -5f, 40f}).build());

        assertEquals("ECompass_Test,0,Pass", RadioSensorHost.awaitResult("ECompass_Test", 5000));
    }

    @Test
    public void noMagneticFieldSensorFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("ECompass_Test");

        assertEquals("ECompass_Test,ECP01,sensors.size() <= 0", RadioSensorHost.awaitResult("ECompass_Test", 5000));
    }
}
