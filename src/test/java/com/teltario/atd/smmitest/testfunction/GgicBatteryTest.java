/*
 * Runs GGIC_Battery_Test as model GaugePad against a gauge node under /sys/class, which one test
 * supplies on a tmpfs it mounts there. The passing test mounts and writes the node. The failing
 * test runs with no node at all. tearDown unmounts only when this instance did mount, then undoes
 * the CommandHost setup. The dataset case also checks that no second result follows the init
 * failure.
 */
package com.teltario.atd.smmitest.testfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltario.atd.smmitest.SmmiHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GgicBatteryTest {

    private static final Path SYS_CLASS = Paths.get("/sys/class");
    /**
     * JUnit makes a new instance per test, so this is false unless this test's mount exited 0;
     * tearDown keys the umount on it.
     */
    private boolean mounted;

    @After
    public void tearDown() throws Exception {
        CommandHost.tearDown();
        if (mounted) {
            // umount must exit 0 as well, so a mount left behind fails the test rather than
            // carrying into the next one.
            assertEquals(0, new ProcessBuilder("umount", SYS_CLASS.toString()).inheritIO().start().waitFor());
        }
    }

    // The gauge node is the device's: a tmpfs over /sys/class holds it for this test (root, as the host runs).
    @Test
    public void equalIdsPass() throws Exception {
        // mount's exit code must be 0 before the flag is set; inheritIO sends its output to the
        // test's console.
        assertEquals(0, new ProcessBuilder("mount", "-t", "tmpfs", "smmi-gauge", SYS_CLASS.toString()).inheritIO().start().waitFor());
        mounted = true;
        // The node sits deep under the mount, so its parent directories are created before the
        // write.
        Path node = SYS_CLASS.resolve("i2c-dev/i2c-0/device/0-000b/pad_battery_by_EC_gaugeIC_FW_version");
        Files.createDirectories(node.getParent());
        // Both IDs in the node's text are 3, which is the matching case the Pass needs.
        Files.write(node, "battery ID:3,battery ID in gaugeIC:3".getBytes());
        CommandHost.startModelItem("GaugePad", "GGIC_Battery_Test", "0", "GGI01");

        assertEquals("GGIC_Battery_Test,0,Pass", SmmiHost.awaitResult("GGIC_Battery_Test", Duration.ofSeconds(2), 10000));
    }

    // No gauge node: the IDs do not match and the firmware update node cannot be opened.
    @Test
    public void absentGaugeNodesFail() throws Exception {
        CommandHost.startModelItem("GaugePad", "GGIC_Battery_Test", "0", "GGI01");

        // Only the prefix is fixed, because the line goes on past the exception class name.
        assertTrue(SmmiHost.awaitResult("GGIC_Battery_Test", Duration.ofSeconds(2), 10000)
                .startsWith("GGIC_Battery_Test,GGI01,java.io.FileNotFoundException"));
    }

    @Test
    public void failsWhenTheDatasetCannotLoad() throws Exception {
        assertEquals("init SMMI fail!", SmmiHost.datasetFailure(GGIC_Battery_Test.class, "GGIC_Battery_Test"));
        // The gauge test does not run after it, so no second result comes.
        assertFalse(SmmiHost.await(() -> SmmiHost.sentDescriptions().size() > 1, Duration.ZERO, 1000));
    }
}
