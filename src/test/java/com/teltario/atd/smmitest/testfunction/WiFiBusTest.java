/*
 * Robolectric tests that run the WiFiBus_Test item through SmmiHost and check its result line,
 * written as item, code and message. They cover a full pass, a time-out when the shadow
 * WifiManager refuses changes, a dataset that cannot load, and closing the screen mid-run. Each
 * test starts the app before the item, and tearDown runs after every test.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WiFiBusTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    @Test
    public void offOnOffCyclePasses() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("WiFiBus_Test");

        assertEquals("WiFiBus_Test,0,Pass", SmmiHost.awaitResult("WiFiBus_Test", Duration.ofMillis(100), 10000));
    }

    /** Wi-Fi that cannot be switched stays on: the first wait runs out after its 15 s. */
    @Test
    public void wifiThatCannotBeSwitchedFailsOnTimeOut() throws Exception {
        // The shadow must refuse changes before the app and item start, so the item never sees
        // Wi-Fi that can be switched.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiModifiable(false);
        SmmiHost.startApp();
        SmmiHost.startItem("WiFiBus_Test");

        // The 25000 passed here leaves room beyond the 15 s wait, while the passing case passes
        // 10000.
        assertEquals("WiFiBus_Test,WIF01,Time-out to disable Wi-Fi (Initialize)",
                SmmiHost.awaitResult("WiFiBus_Test", Duration.ofMillis(100), 25000));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(WiFiBus_Test.class, "WiFiBus_Test"));
    }

    /** Closed while the worker waits before it enables Wi-Fi: Wi-Fi is back on and stays on. */
    @Test
    public void closingMidTestLeavesWiFiAsItWas() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        SmmiHost.startApp();
        ActivityController<WiFiBus_Test> screen = Robolectric.buildActivity(WiFiBus_Test.class,
                SmmiHost.startItemIntent("WiFiBus_Test")).setup();
        // The 900 ms sleep aims the destroy into the worker's wait, and the 2500 ms sleep after it
        // lets the worker finish before Wi-Fi is read.
        Thread.sleep(900);
        screen.destroy();
        Thread.sleep(2500);
        assertTrue(wifi.isWifiEnabled());
    }
}
