package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WiFiBusGetRssiTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    /** "pc_test" is not in reach here: the screen's thread gives up after its ten 1 s tries. */
    @Test
    public void absentTestAccessPointFails() throws Exception {
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("WiFiBus_GET_RSSI_Test");
        SmmiHost.await(() -> screen.isFinishing() && SmmiHost.hasResult("WiFiBus_GET_RSSI_Test"), Duration.ZERO, 30000);

        // The thread's fail paths set no description.
        assertEquals("WiFiBus_GET_RSSI_Test,WIF02,null", SmmiHost.resultLine("WiFiBus_GET_RSSI_Test"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("AP not Exist!")));
    }
}
