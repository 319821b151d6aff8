package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen polls `cat /data/data/hallsensor_status` on its own thread every 500 ms. */
@RunWith(RobolectricTestRunner.class)
public class HallSensor_TestTest {
    private static final Path STATUS = Paths.get("/data/data/hallsensor_status");

    @Before
    public void setUp() throws Exception {
        SmmiHost.startApp();
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        Files.deleteIfExists(STATUS);
    }

    @Test
    public void magnetThenNoMagnetPasses() throws Exception {
        Files.write(STATUS, "0\n".getBytes());
        Activity screen = SmmiHost.startItem("HallSensor_Test");
        SmmiHost.await(() -> screen.findViewById(R.id.imgWell1).getVisibility() == View.VISIBLE, Duration.ZERO, 5000);
        Files.write(STATUS, "1\n".getBytes());
        SmmiHost.await(() -> screen.findViewById(R.id.imgWell2).getVisibility() == View.VISIBLE, Duration.ZERO, 5000);
        assertEquals("HallSensor_Test,0,Pass", SmmiHost.resultLine("HallSensor_Test"));
    }

    @Test
    public void failButtonFails() throws Exception {
        Activity screen = SmmiHost.startItem("HallSensor_Test");
        screen.findViewById(R.id.halfauto_template_Button_fail).performClick();
        SmmiHost.idle();
        assertEquals("HallSensor_Test,HAL01,Fail button is pressed!", SmmiHost.resultLine("HallSensor_Test"));
    }
}
