/*
 * Tests of the USB charger item, driven by battery broadcasts that battery() sends through
 * SmmiHost, each with a fixed voltage of 4200. setUp starts the app and reports charging on USB
 * before any item opens, so the screen's first reading is charging. A case then reports
 * discharging with nothing plugged to finish the sequence, or presses Fail.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.BatteryManager;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** USBCharger_Test (Param 1,-1) runs on Charger_Test: charging on USB, then not charging. */
@RunWith(RobolectricTestRunner.class)
public class ChargerTest {

    @Before
    public void setUp() throws Exception {
        SmmiHost.startApp();
        // Sent before startItem, so the screen's first reading is charging on USB.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    private static void battery(int status, int plugged) {
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_STATUS, status, BatteryManager.EXTRA_PLUGGED, plugged,
                BatteryManager.EXTRA_VOLTAGE, 4200));
        // Runs the main looper, so receivers get the broadcast before the case goes on.
        SmmiHost.idle();
    }

    @Test
    public void usbChargingThenUnpluggedPasses() throws Exception {
        SmmiHost.startItem("USBCharger_Test");
        SmmiHost.idle();
        // Plugged 0 means no power source. That completes the charge-then-unplug sequence and
        // gives Pass.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("USBCharger_Test,0,Pass", SmmiHost.resultLine("USBCharger_Test"));
    }

    @Test
    public void failButtonFails() throws Exception {
        Activity screen = SmmiHost.startItem("USBCharger_Test");
        screen.findViewById(R.id.halfauto_template_Button_fail).performClick();
        SmmiHost.idle();
        assertEquals("USBCharger_Test,CHG01,Fail button is pressed!", SmmiHost.resultLine("USBCharger_Test"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        SmmiHost.unlinkFilesFolder();
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(Charger_Test.class, "USBCharger_Test"));
    }
}
