/*
 * Measures Wi-Fi signal strength through the WiFiBus_GET_RSSI_Test item. The shadow WifiManager
 * and ConnectivityManager are made to report a connection to "pc_test", and the reading comes from
 * a stubbed command. The reading is compared with the bound taken from Param. The other tests
 * cover an absent access point, a bound that is no number, a dataset that cannot load, and a
 * screen closed early. In that last case no test network may have been added. CommandHost.tearDown
 * clears the stubs and staged models after each test.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.teltario.atd.smmitest.SmmiHost;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WiFiBusGetRssiTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    /** Joins the test access point: Wi-Fi connected to "pc_test", whose SSID the platform gives in quotes. */
    private static void joinTestAccessPoint() {
        // Sets both the Wi-Fi connection info and a connected Wi-Fi network state, so the screen
        // sees it is joined by either query.
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("pc_test");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** stubs/wl34 reads -45 dBm: the shipped bound -70 passes, and the average goes to WiFi_RSSI.txt. */
    @Test
    public void joinedToTheTestAccessPointPasses() throws Exception {
        joinTestAccessPoint();
        SmmiHost.startApp();
        SmmiHost.startItem("WiFiBus_GET_RSSI_Test");

        assertEquals("WiFiBus_GET_RSSI_Test,0,Pass", SmmiHost.awaitResult("WiFiBus_GET_RSSI_Test", Duration.ofMillis(100), 15000));
        // The file holds only the averaged value, with no line break: one reading of -45 averages
        // to -45.
        assertEquals("-45", new String(Files.readAllBytes(SmmiHost.FILES.resolve("WiFi_RSSI.txt"))));
    }

    @Test
    public void signalBelowTheBoundFails() throws Exception {
        joinTestAccessPoint();
        // A bound of -30 is stricter than the stub's -45, so the reading falls below it and the
        // item fails with WIF02.
        CommandHost.startModelItem("RssiPad", "WiFiBus_GET_RSSI_Test", "-30", "WIF02");

        assertEquals("WiFiBus_GET_RSSI_Test,WIF02,null", SmmiHost.awaitResult("WiFiBus_GET_RSSI_Test", Duration.ofMillis(100), 15000));
    }

    /** "pc_test" is not in reach here: the screen's thread gives up after its ten 1 s tries. */
    @Test
    public void absentTestAccessPointFails() throws Exception {
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("WiFiBus_GET_RSSI_Test");
        // Duration.ZERO polls without pause, for up to 30000 ms. That covers the ten 1 s tries
        // with room to spare, and ends once the screen is finishing and has a result.
        SmmiHost.await(() -> screen.isFinishing() && SmmiHost.hasResult("WiFiBus_GET_RSSI_Test"), Duration.ZERO, 30000);

        // The thread's fail paths set no description.
        assertEquals("WiFiBus_GET_RSSI_Test,WIF02,null", SmmiHost.resultLine("WiFiBus_GET_RSSI_Test"));
        // The log line tells this failure apart from the other paths that also end in WIF02 with
        // no description.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("AP not Exist!")));
    }

    /** The screen sends one Fail and starts no measurement, which would send a second result. */
    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        joinTestAccessPoint();
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(WiFiBus_GET_RSSI_Test.class, "WiFiBus_GET_RSSI_Test"));
        // The condition never holds, so this waits the full 4 s for any measurement that might
        // send a second result.
        SmmiHost.await(() -> false, Duration.ofMillis(100), 4000);
        assertEquals(1, SmmiHost.sentDescriptions().size());
    }

    /** A bound that is no number fails at once; closing the screen then leaves Wi-Fi alone. */
    @Test
    public void nonNumericBoundFailsAndCloses() throws Exception {
        SmmiHost.startApp();
        Robolectric.buildActivity(WiFiBus_GET_RSSI_Test.class,
                SmmiHost.startItemIntent("WiFiBus_GET_RSSI_Test").putExtra("intent_extra_Input", "x")).setup().destroy();
        SmmiHost.idle();

        assertEquals("WiFiBus_GET_RSSI_Test,WIF02,java.lang.NumberFormatException: For input string: \"x\"",
                SmmiHost.resultLine("WiFiBus_GET_RSSI_Test"));
    }

    /** Closed while the screen waits for Wi-Fi to come on: the test network is never added. */
    @Test
    public void closingMidTestAddsNoNetwork() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, the screen must wait for it to come on before adding the test network.
        wifi.setWifiEnabled(false);
        SmmiHost.startApp();
        Robolectric.buildActivity(WiFiBus_GET_RSSI_Test.class, SmmiHost.startItemIntent("WiFiBus_GET_RSSI_Test")).setup().destroy();
        // Gives the screen's thread time it would have needed to add the network after the screen
        // closed.
        Thread.sleep(4000);
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }
}
