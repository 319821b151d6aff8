/*
 * Checks Gyroscope_Test in three cases: one gyroscope event gives a Pass, a missing gyroscope
 * gives a Fail, and a dataset that fails to load gives the init failure text. tearDown unlinks the
 * files folder and resets the sensor shadow after each test.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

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
public class GyroscopeTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowSensorManager.reset();
    }

    @Test
    public void oneGyroscopeEventPasses() throws Exception {
        // ECompassTest.oneEvent is given the sensor type, the item name and the three values of
        // one event, and it returns the result line.
        assertEquals("Gyroscope_Test,0,Pass", ECompassTest.oneEvent(Sensor.TYPE_GYROSCOPE, "Gyroscope_Test", 0.1f, 0.2f, 0.3f));
    }

    @Test
    public void noGyroscopeFails() throws Exception {
        // No gyroscope is added in this test, so the screen's sensor list is empty and it fails
        // with GYR01.
        SmmiHost.startApp();
        SmmiHost.startItem("Gyroscope_Test");

        assertEquals("Gyroscope_Test,GYR01,sensors.size() <= 0", SmmiHost.awaitResult("Gyroscope_Test", Duration.ofMillis(100), 5000));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        // Unlike datasetFailure, this returns a list; it must hold exactly one message, the init
        // failure.
        assertEquals(List.of("init SMMI fail!"), SmmiHost.delayedDatasetFailure(Gyroscope_Test.class, "Gyroscope_Test"));
    }
}
