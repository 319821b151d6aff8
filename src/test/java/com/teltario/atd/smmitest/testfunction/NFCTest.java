/*
 * Runs NFC_TagReader_Test with the NFC feature present and the adapter enabled. Either a delivered
 * tag intent gives a Pass, or the Fail button gives NFC01. setUp turns NFC on before the app
 * starts, and tearDown resets the adapter shadow.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/** NFC_TagReader_Test runs on NFC_Test, which waits for a tag through foreground dispatch. */
@RunWith(RobolectricTestRunner.class)
public class NFCTest {

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The feature flag and enabled adapter must be in place before startApp, or the default
        // adapter would not be reported as on when the screen asks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        SmmiHost.startApp();
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowNfcAdapter.reset();
    }

    @Test
    public void tagDiscoveredPasses() throws Exception {
        Intent started = SmmiHost.startItemIntent("NFC_TagReader_Test");
        // NFC_Test is built directly from the item's intent so the test holds its controller;
        // setup() takes it through create, start and resume, where foreground dispatch is set up.
        ActivityController<NFC_Test> screen = Robolectric.buildActivity(NFC_Test.class, started).setup();
        // Delivers the tag as a new intent, the way foreground dispatch hands it to a resumed
        // activity.
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        SmmiHost.idle();
        assertEquals("NFC_TagReader_Test,0,Pass", SmmiHost.resultLine("NFC_TagReader_Test"));
    }

    @Test
    public void failButtonFails() throws Exception {
        // Here the screen comes from startItem; no tag is sent, so only the Fail button ends it.
        Activity screen = SmmiHost.startItem("NFC_TagReader_Test");
        screen.findViewById(R.id.halfauto_template_Button_fail).performClick();
        SmmiHost.idle();
        assertEquals("NFC_TagReader_Test,NFC01,Fail button is pressed!", SmmiHost.resultLine("NFC_TagReader_Test"));
    }
}
