/*
 * Checks SIMcard_Test against active subscriptions set on Robolectric's shadow
 * SubscriptionManager. One subscription in slot 0 passes; an empty list fails. tearDown resets the
 * shadow manager and unlinks the files folder, so a subscription set in one test is never seen by
 * the next.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SubscriptionManager;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        ShadowSubscriptionManager.reset();
    }

    /**
     * Shadow of the application's SubscriptionManager, which the screen reads for its active
     * subscriptions.
     */
    private static ShadowSubscriptionManager subscriptions() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class));
    }

    @Test
    public void simInSlotZeroPasses() throws Exception {
        // A single active subscription in SIM slot 0 with an ICC ID set, which the item accepts.
        subscriptions().setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).setIccId("8944110068256270054").buildSubscriptionInfo());
        SmmiHost.startApp();
        SmmiHost.startItem("SIMcard_Test");

        assertEquals("SIMcard_Test,0,Pass", SmmiHost.awaitResult("SIMcard_Test", Duration.ofMillis(100), 5000));
    }

    @Test
    public void noSimFails() throws Exception {
        // An empty list, not an absent one, so the screen's lookup finds nothing.
        subscriptions().setActiveSubscriptionInfoList(Collections.emptyList());
        SmmiHost.startApp();
        SmmiHost.startItem("SIMcard_Test");

        // The failure description is the exception's name, thrown when the screen finds no element
        // in the empty list.
        assertEquals("SIMcard_Test,SIM01,java.util.NoSuchElementException", SmmiHost.awaitResult("SIMcard_Test", Duration.ofMillis(100), 5000));
    }
}
