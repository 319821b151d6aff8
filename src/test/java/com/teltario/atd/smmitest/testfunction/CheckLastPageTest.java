/*
 * Tests of the CheckLastPage item, run from a one-item per-model config that CommandHost stages.
 * The behaviour case waits with awaitResult, because the result is not there when startModelItem
 * returns. The dataset case checks the fixed init failure text.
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
public class CheckLastPageTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    // Only an item name holding "Factory" runs the check; any other name fails.
    @Test
    public void nameWithoutFactoryFails() throws Exception {
        CommandHost.startModelItem("PagePad", "CheckLastPage", "0", "CLP01");

        // The item name CheckLastPage holds no "Factory", so the expected line is error code CLP01
        // with the final-fail description.
        assertEquals("CheckLastPage,CLP01,check last page final fail!", SmmiHost.awaitResult("CheckLastPage", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(CheckLastPage.class, "CheckLastPage"));
    }
}
