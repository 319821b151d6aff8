package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;

import com.teltario.atd.smmitest.SmmiHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmdTest {

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
    }

    @Test
    public void memorySizeFromMeminfoPasses() throws Exception {
        SmmiHost.startApp();
        SmmiHost.startItem("CMD_MemorySize_Test");

        assertEquals("CMD_MemorySize_Test,0,Pass", SmmiHost.awaitResult("CMD_MemorySize_Test", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void memorySizeOutOfBoundsFails() throws Exception {
        CommandHost.startModelItem("CmdPad", "CMD_MemorySize_Test", "cat /proc/meminfo;1;2", "MEM01");

        assertEquals("CMD_MemorySize_Test,MEM01,Value out of boundary!!", SmmiHost.awaitResult("CMD_MemorySize_Test", Duration.ofSeconds(2), 10000));
    }

    // Any CMD_ name runs CMD_Test; these reuse the one whose resources the app ships.
    @Test
    public void commandOutputHoldingTheTextPasses() throws Exception {
        CommandHost.startModelItem("CmdPad", "CMD_MemorySize_Test", "echo hello;hello", "MEM01");

        assertEquals("CMD_MemorySize_Test,0,Pass", SmmiHost.awaitResult("CMD_MemorySize_Test", Duration.ofSeconds(2), 10000));
    }

    @Test
    public void commandOutputWithoutTheTextFails() throws Exception {
        CommandHost.startModelItem("CmdPad", "CMD_MemorySize_Test", "echo hello;bye", "MEM01");

        assertEquals("CMD_MemorySize_Test,MEM01,null", SmmiHost.awaitResult("CMD_MemorySize_Test", Duration.ofSeconds(2), 10000));
    }
}
