/*
 * Tests of the e-compass item, which registers a magnetic field listener from its own thread.
 * oneEvent adds a shadow sensor, starts the item, waits until a listener is registered and that
 * thread has ended, then sends one event and waits for the result line. oneEvent is package
 * visible so other sensor tests can reuse it.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ECompassTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowSensorManager.reset();
    }

    /** Adds a sensor of the type, starts the item, sends one event once the screen listens; returns the result line. */
    static String oneEvent(int type, String item, float... values) throws Exception {
        // Added before startApp, so the screen finds the sensor in its sensor list.
        Sensor sensor = SmmiHost.addSensor(type);
        SmmiHost.startApp();
        SmmiHost.startItem(item);

        // The assert stops the case if no listener is registered within the wait.
        assertTrue(SmmiHost.await(() -> !SmmiHost.sensors().getListeners().isEmpty(), Duration.ofMillis(100), 5000));
        // The listener is the screen's worker thread: once it ends, it has noted the registration.
        ((Thread) SmmiHost.sensors().getListeners().get(0)).join(5000);
        // Sending any earlier could reach a screen that has not yet noted its registration.
        SmmiHost.sendSensorEvent(sensor, values);

        return SmmiHost.awaitResult(item, Duration.ofMillis(100), 5000);
    }

    @Test
    public void oneMagneticFieldEventPasses() throws Exception {
        assertEquals("ECompass_Test,0,Pass", oneEvent(Sensor.TYPE_MAGNETIC_FIELD, "ECompass_Test", 20f, -5f, 40f));
    }

    @Test
    public void noMagneticFieldSensorFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("ECompass_Test");

        // No sensor was added, so the sensor list is empty and the screen fails with ECP01.
        assertEquals("ECompass_Test,ECP01,sensors.size() <= 0", SmmiHost.awaitResult("ECompass_Test", Duration.ofMillis(100), 5000));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals(List.of("init SMMI fail!"), SmmiHost.delayedDatasetFailure(ECompass_Test.class, "ECompass_Test"));
    }
}
