package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElanTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    @Test
    public void unknownModelFails() throws Exception {
        CommandHost.battery(0);
        CommandHost.startModelItem("ElanPad", "ELAN_Test", "0", "ELA01");

        assertEquals("ELAN_Test,ELA01,No support to ElanPad", CommandHost.awaitResult("ELAN_Test"));
    }
}
