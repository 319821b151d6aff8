/*
 * Follows one item through Test all. TestAllActivity starts its first item. A description screen
 * for FingerPrint_Test opens the item's own screen, which shows a footer with its page and its
 * neighbours' names. Once the item passes, Test all starts the next item. Each step pulls the next
 * started intent from the shadow queue, so the order of those pulls matters: the first one removes
 * Display_Test's intent before the fingerprint screen's intent is read.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.SmmiHost;
import com.teltario.atd.smmitest.main.TestAllActivity;
import com.teltario.atd.smmitest.main.TestItemDesActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class TestAllFooterTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowFingerprintManager.reset();
    }

    /** An AutoTest item reached in Test all starts at once, shows the footer, and its result moves Test all on. */
    @Test
    public void autoItemInTestAllShowsItsPageAndNeighbours() throws Exception {
        // Grants the fingerprint permission and reports hardware as present, so FingerPrint_Test
        // passes on its own without user input.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprint = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        SmmiHost.startApp();
        TestAllActivity testAll = Robolectric.buildActivity(TestAllActivity.class).setup().get();
        // Consumes the intent for the first item so that later pulls see only the ones that
        // follow.
        assertEquals("Display_Test", shadowOf(testAll).getNextStartedActivity().getStringExtra("TestItem"));

        // Test all has come to item 28 (SIMcard_Test before it, Battery_Test after it).
        SmmiHost.build(TestItemDesActivity.class, SmmiHost.itemIntent("FingerPrint_Test", "", true));
        Activity screen = SmmiHost.launch(shadowOf(testAll).getNextStartedActivity());

        assertEquals(View.VISIBLE, screen.findViewById(R.id.footer).getVisibility());
        // The footer shows page 28 of 38 items.
        assertEquals("28/38", text(screen, R.id.txtPage));
        assertEquals(screen.getString(R.string.TestItem_SIMcard_Test), text(screen, R.id.btnPrevious));
        assertEquals(screen.getString(R.string.TestItem_Battery_Test), text(screen, R.id.btnNext));

        assertEquals("FingerPrint_Test,0,Pass", SmmiHost.awaitResult("FingerPrint_Test", Duration.ofMillis(100), 5000));
        Intent next = shadowOf(testAll).getNextStartedActivity();
        assertEquals("Battery_Test", next.getStringExtra("TestItem"));
        // The next intent carries index 28, the same number the footer showed for the item that
        // just passed.
        assertEquals(28, next.getIntExtra("index", -1));
    }

    /**
     * Reads a TextView's current text as a String; the footer's page and both buttons are read
     * this way.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
