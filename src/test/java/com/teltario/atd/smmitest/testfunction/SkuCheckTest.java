/*
 * Checks SkuCheck_Test, which compares a getprop value against the expected locale. The shipped
 * item passes on the host's "en". A model item asking for "fr" fails. CommandHost.tearDown clears
 * the staged model after each test.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkuCheckTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    // The shipped item asks stubs/getprop for ro.product.locale, which the host's tablet gives as "en".
    @Test
    public void shippedLocalePasses() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("SkuCheck_Test");

        assertEquals("SkuCheck_Test,0,Pass", SmmiHost.awaitResult("SkuCheck_Test", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void otherLocaleFails() throws Exception {
        // Param pairs the command with the value it must print; "fr" differs from the host's "en",
        // so the check fails with SKU01.
        CommandHost.startModelItem("SkuPad", "SkuCheck_Test", "getprop ro.product.locale,fr", "SKU01");

        // This failure path sends no description, so the line ends in "null".
        assertEquals("SkuCheck_Test,SKU01,null", SmmiHost.awaitResult("SkuCheck_Test", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(SkuCheck_Test.class, "SkuCheck_Test"));
    }
}
