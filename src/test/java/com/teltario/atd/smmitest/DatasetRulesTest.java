package com.teltario.atd.smmitest;

import static org.junit.Assert.assertEquals;
import android.content.Intent;
import android.view.KeyEvent;

import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.main.MainActivity;
import com.teltario.atd.smmitest.main.SingleTestActivity;
import com.teltario.atd.smmitest.main.TestItemDesActivity;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DatasetRulesTest {
    private static final String MODEL_CONFIG = "<CONFIG>"
            + "<SCRIPT Sku=\"DE\"><TEST_ITEM Name=\"SIS_Test\" Param=\"0\" ErrorCode=\"S1\" Disable=\"0\"/></SCRIPT>"
            + "<SCRIPT Sku=\"UK\"><TEST_ITEM Name=\"Fuse_Test\" Param=\"0\" ErrorCode=\"F1\" Disable=\"0\"/>"
            + "<TEST_ITEM Name=\"CheckLastPage\" Param=\"0\" ErrorCode=\"C1\" Disable=\"0\"/>"
            + "<TEST_ITEM Name=\"ELAN_Test\" Param=\"0\" ErrorCode=\"E1\" Disable=\"1\"/></SCRIPT>"
            + "</CONFIG>";

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    @Test
    public void aPerModelConfigWinsAndTheSkuPicksItsScript() throws Exception {
        SmmiHost.stageModelConfig("X100", MODEL_CONFIG);
        SmmiHost.startApp();
        assertEquals(Arrays.asList("Fuse_Test", "CheckLastPage"), DATASET_SMMI.getTestItemList());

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
        assertEquals(40, log.size());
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
            SmmiHost.sendResult(item, true, "");
            des.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            SmmiHost.idle();
            des.destroy();
            String log = new String(Files.readAllBytes(SmmiHost.RESULT_LOG.toPath()));
            assertEquals(item.equals("CheckLastPage") ? 1 : 0, log.split("\\Q" + done + "\\E", -1).length - 1);
        }
        TestItemDesActivity again = SmmiHost.build(TestItemDesActivity.class, SmmiHost.itemIntent("Fuse_Test", "", false));
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SmmiHost.idle();
        String log = new String(Files.readAllBytes(SmmiHost.RESULT_LOG.toPath()));
        assertEquals(1, log.split("\\Q" + done + "\\E", -1).length - 1);
    }
}
