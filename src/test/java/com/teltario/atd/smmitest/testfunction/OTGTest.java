/*
 * Checks the OTG_Mouse_Test item under Robolectric in three cases. A shadow USB manager reports an
 * attached mouse and the item passes. With no device the item fails after its wait. The dataset
 * failure path sends one delayed Fail. tearDown resets the shadow USB manager and unlinks the
 * files folder, so a device registered by one test is never seen by the next.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.teltario.atd.smmitest.SmmiHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class OTGTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        // Clears the devices registered on the shadow manager, so noMouseFails starts with none
        // attached.
        ShadowUsbManager.reset();
    }

    @Test
    public void attachedMousePasses() throws Exception {
        // A mouse-class device built with an empty configuration array; the screen has only this
        // attached device to find.
        UsbDevice mouse = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0xc077, 0, 0, 0, "Logitech",
                "USB Optical Mouse", "1.0", new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Registers the mouse as attached with permission granted, before the app starts, so the
        // screen sees it from its first check.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(mouse, true);
        SmmiHost.startApp();
        Activity screen = SmmiHost.startItem("OTG_Mouse_Test");

        assertEquals("OTG_Mouse_Test,0,Pass", SmmiHost.awaitResult("OTG_Mouse_Test", Duration.ofMillis(100), 5000));
        // The worker ends once it has handed over its result.
        Field worker = OTG_Test.class.getDeclaredField("mActivityThread");
        // The field is read by reflection, and setAccessible lets that work whatever access the
        // field has.
        worker.setAccessible(true);
        ((Thread) worker.get(screen)).join(1000);
        assertFalse(((Thread) worker.get(screen)).isAlive());
    }

    /** No device and no mouse motion: the screen waits about 5 s for a mouse event, then fails. */
    @Test
    public void noMouseFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("OTG_Mouse_Test");

        // A 12 s limit covers the screen's wait of about 5 s for a mouse event. The fail path sets
        // no description, hence "null".
        assertEquals("OTG_Mouse_Test,OTG01,null", SmmiHost.awaitResult("OTG_Mouse_Test", Duration.ofMillis(100), 12000));
    }

    /** The screen sends its Fail 2 s after the failed check. */
    @Test
    public void failsWhenTheDatasetCannotLoad() {
        // Returns the list of descriptions sent, so a second result would show up as a second
        // element.
        assertEquals(List.of("init SMMI fail!"), SmmiHost.delayedDatasetFailure(OTG_Test.class, "OTG_Mouse_Test"));
    }
}
