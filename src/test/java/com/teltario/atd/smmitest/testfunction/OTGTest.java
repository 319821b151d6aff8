package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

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
        ShadowUsbManager.reset();
    }

    @Test
    public void attachedMousePasses() throws Exception {
        UsbDevice mouse = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0xc077, 0, 0, 0, "Logitech",
                "USB Optical Mouse", "1.0", new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(mouse, true);
        SmmiHost.startApp();
        SmmiHost.startItem("OTG_Mouse_Test");

        assertEquals("OTG_Mouse_Test,0,Pass", SmmiHost.awaitResult("OTG_Mouse_Test", Duration.ofMillis(100), 5000));
    }

    /** No device and no mouse motion: the screen waits about 5 s for a mouse event, then fails. */
    @Test
    public void noMouseFails() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("OTG_Mouse_Test");

        assertEquals("OTG_Mouse_Test,OTG01,null", SmmiHost.awaitResult("OTG_Mouse_Test", Duration.ofMillis(100), 12000));
    }
}
