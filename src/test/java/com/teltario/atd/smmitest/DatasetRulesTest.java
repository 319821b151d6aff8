/*
 * Robolectric tests for the rules the app keeps while loading its dataset and writing the result
 * log: choosing the script by Sku, updating a log line in place, writing the all-done marker once,
 * taking the SKU from a paired dock, leaving a settings file where it is when it cannot be moved,
 * and parsing nested keyboard rows. Most tests link the files folder through SmmiHost, and
 * tearDown removes that link so each test starts without it.
 */
package com.teltario.atd.smmitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;

import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.main.MainActivity;
import com.teltario.atd.smmitest.main.SingleTestActivity;
import com.teltario.atd.smmitest.main.TestItemDesActivity;
import com.teltario.atd.smmitest.dataset.OBJ_KEYBOARD_ROW;
import com.teltario.atd.smmitest.xmlhandler.XML_MODEL_CONFIG_HANDLER;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DatasetRulesTest {
    /**
     * Two scripts keyed by Sku; in the UK script ELAN_Test has Disable="1", so the expected UK
     * list leaves it out.
     */
    private static final String MODEL_CONFIG = "<CONFIG>"
            + "<SCRIPT Sku=\"DE\"><TEST_ITEM Name=\"SIS_Test\" Param=\"0\" ErrorCode=\"S1\" Disable=\"0\"/></SCRIPT>"
            + "<SCRIPT Sku=\"UK\"><TEST_ITEM Name=\"Fuse_Test\" Param=\"0\" ErrorCode=\"F1\" Disable=\"0\"/>"
            + "<TEST_ITEM Name=\"CheckLastPage\" Param=\"0\" ErrorCode=\"C1\" Disable=\"0\"/>"
            + "<TEST_ITEM Name=\"ELAN_Test\" Param=\"0\" ErrorCode=\"E1\" Disable=\"1\"/></SCRIPT>"
            + "</CONFIG>";

    @After
    public void tearDown() throws Exception {
        // Only the link is removed, so a test that needs the files folder must link it again
        // through startApp.
        SmmiHost.unlinkFilesFolder();
    }

    @Test
    public void aPerModelConfigWinsAndTheSkuPicksItsScript() throws Exception {
        SmmiHost.stageModelConfig("X100", MODEL_CONFIG);
        SmmiHost.startApp();
        // With no Sku extra the dataset ends up with the UK script, minus its disabled item.
        assertEquals(Arrays.asList("Fuse_Test", "CheckLastPage"), DATASET_SMMI.getTestItemList());

        // Deleting the log makes the second launch create it again and run doInitLog for the DE
        // items.
        Files.delete(SmmiHost.RESULT_LOG.toPath());
        Intent withSku = new Intent().putExtra("intent_extra_Sku", "DE");
        Robolectric.buildActivity(MainActivity.class, withSku).setup();
        assertEquals(Arrays.asList("SIS_Test"), DATASET_SMMI.getTestItemList());
        assertEquals("DE", DATASET_SMMI.getSKU());
    }

    @Test
    public void logMessageAppendsTheFirstResultThenRewritesIt() throws Exception {
        SmmiHost.startApp();
        TestItemDesActivity des = SmmiHost.build(TestItemDesActivity.class, SmmiHost.itemIntent("Touch_Test", "", false));
        des.logMessage("Touch_Test", "0", "Pass");
        des.logMessage("Touch_Test", "TCH01", "Dead zone");

        List<String> log = Files.readAllLines(SmmiHost.RESULT_LOG.toPath());
        // 40 lines are the header, 38 Initialize lines and one result line: the first logMessage
        // appends that line, and the second rewrites it instead of adding another.
        assertEquals(40, log.size());
        // The item's Initialize line keeps its place and its error code after both results.
        assertEquals("Touch_Test,TCH01,Initialize", log.get(2));
        assertEquals("Touch_Test,TCH01,Dead zone", log.get(39));
    }

    @Test
    public void theLogIsMarkedDoneOnceWhenEveryEnabledItemHasRun() throws Exception {
        SmmiHost.stageModelConfig("X100", MODEL_CONFIG);
        SmmiHost.startApp();
        SmmiHost.build(SingleTestActivity.class, new Intent());
        String done = "[SMMI All Test Done]";

        for (String item : DATASET_SMMI.getTestItemList()) {
            ActivityController<TestItemDesActivity> des =
                    Robolectric.buildActivity(TestItemDesActivity.class, SmmiHost.itemIntent(item, "", false)).setup();
            // Each enabled item gets a pass, then the back key; idle runs the posted work before
            // the marker is counted.
            SmmiHost.sendResult(item, true, "");
            des.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            SmmiHost.idle();
            des.destroy();
            String log = new String(Files.readAllBytes(SmmiHost.RESULT_LOG.toPath()));
            // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus
            // one counts the quoted marker. The count must be 0 until CheckLastPage, the last
            // enabled item, has run, and exactly 1 after it.
            assertEquals(item.equals("CheckLastPage") ? 1 : 0, log.split("\\Q" + done + "\\E", -1).length - 1);
        }
        // Running an item again after the marker is written must not add a second marker.
        TestItemDesActivity again = SmmiHost.build(TestItemDesActivity.class, SmmiHost.itemIntent("Fuse_Test", "", false));
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SmmiHost.idle();
        String log = new String(Files.readAllBytes(SmmiHost.RESULT_LOG.toPath()));
        assertEquals(1, log.split("\\Q" + done + "\\E", -1).length - 1);
    }

    @Test
    public void anItemsResultLeavesTheLineOfALongerNameAlone() throws Exception {
        // Pad_Touch_Test contains Touch_Test, so an update that matched lines by substring would
        // overwrite the longer name's line.
        SmmiHost.stageModelConfig("X100", "<CONFIG><SCRIPT Sku=\"UK\">"
                + "<TEST_ITEM Name=\"Pad_Touch_Test\" Param=\"0\" ErrorCode=\"P1\" Disable=\"0\"/>"
                + "<TEST_ITEM Name=\"Touch_Test\" Param=\"0\" ErrorCode=\"T1\" Disable=\"0\"/></SCRIPT></CONFIG>");
        SmmiHost.startApp();
        TestItemDesActivity des = SmmiHost.build(TestItemDesActivity.class, SmmiHost.itemIntent("Touch_Test", "", false));
        des.logMessage("Pad_Touch_Test", "0", "Pass");
        des.logMessage("Touch_Test", "T1", "Dead zone");

        assertEquals("Pad_Touch_Test,0,Pass", SmmiHost.resultLine("Pad_Touch_Test"));
        assertEquals("Touch_Test,T1,Dead zone", SmmiHost.resultLine("Touch_Test"));
    }

    @Test
    public void aDockModelPassesOverAPairedDeviceWithoutAName() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dock = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(dock).setName("DA01-KB");
        // The first bonded device has no name and comes before the dock, so the SKU lookup has to
        // pass over it.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(adapter.getRemoteDevice("00:11:22:33:44:55"), dock)));
        ShadowBuild.setModel("P021");
        SmmiHost.startApp();
        // The expected SKU is the dock's name up to the hyphen.
        assertEquals("DA01", DATASET_SMMI.getSKU());
    }

    @Test
    public void aConfigOnTheCardStaysThereWhenItCannotBeMoved() throws Exception {
        // A settings file staged on the card; after the failed move it must still be there.
        Path staged = Paths.get("/sdcard/smmi_settings.xml");
        Files.createDirectories(staged.getParent());
        Files.write(staged, "<SETTINGS/>".getBytes(StandardCharsets.UTF_8));
        // No files folder, so the move into it fails.
        Files.deleteIfExists(SmmiHost.FILES.getParent());
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(Files.exists(staged));
        } finally {
            // Removed in finally so a failed assertion does not leave the file for the next test.
            Files.deleteIfExists(staged);
        }
    }

    @Test
    public void keysAfterANestedRowBelongToTheOuterRow() throws Exception {
        Path config = Files.createTempFile("keyboard", ".xml");
        // The KEY W comes after the inner ROW closes, so it belongs to the outer row.
        Files.write(config, ("<CONFIG><KEYBOARD Sku=\"UK\" LabelSize=\"18\" KeyWidth=\"80\" KeyHeight=\"60\">"
                + "<ROW><ROW><KEY Label=\"Q\"/></ROW><KEY Label=\"W\"/></ROW></KEYBOARD></CONFIG>").getBytes(StandardCharsets.UTF_8));
        DATASET_SMMI.setSKU("UK");
        try {
            // The parser is called directly with the SKU set, without starting the app.
            assertTrue(new XML_MODEL_CONFIG_HANDLER().ParseKeyboard(config.toFile()));
            OBJ_KEYBOARD_ROW outer = DATASET_SMMI.getKeyboardInfo().getAllRowList().get(0);
            assertEquals("W", outer.getChildKeyList().get(0).getLabel());
            assertEquals("Q", outer.getChildRowList().get(0).getChildKeyList().get(0).getLabel());
            // The inner row holds only Q, so W was not added to it.
            assertEquals(1, outer.getChildRowList().get(0).getChildKeyList().size());
        } finally {
            // Keyboard info is static, so it is cleared to keep it from leaking into other tests.
            DATASET_SMMI.setKeyboardInfo(null);
            Files.delete(config);
        }
    }
}
