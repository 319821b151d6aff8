/*
 * Drives the Test all flow from the launcher's second menu row. TestAllActivity opens each
 * configured item's description screen in turn, and a result sent for the current item moves it to
 * the next. Tests read the intents it starts from its shadow, build each screen from them and
 * check the footer, page counter and button labels. Some tests stage a smaller model config.
 * tearDown unstages that config, unlinks the files folder and removes the sticky battery
 * broadcast, so none of it carries into the next test.
 */
package com.teltario.atd.smmitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.atd.smmitest.main.MainActivity;
import com.teltario.atd.smmitest.main.TestAllActivity;
import com.teltario.atd.smmitest.main.TestItemDesActivity;
import com.teltario.atd.smmitest.main.TestResultActivity;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TestAllTest {
    /**
     * Set by startTestAll; later steps read the intents it starts from its shadow.
     */
    private TestAllActivity all;

    /** Starts the app and clicks Test all on the launcher. */
    private void startTestAll() throws Exception {
        MainActivity main = SmmiHost.startApp();
        ListView list = (ListView) main.findViewById(R.id.lvMenu);
        shadowOf(list).populateItems();
        // Row 1 is Test all; the click queues an intent on the launcher's shadow, which the next
        // line builds.
        shadowOf(list).performItemClick(1);
        all = SmmiHost.build(TestAllActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
        SmmiHost.unstageModelConfig("AutoLast");
        // A sticky broadcast would otherwise still be delivered in later tests.
        RuntimeEnvironment.getApplication().removeStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    @Test
    public void stepsThroughTheItemsWithTheFooterAndAsksBeforeBreakingOff() throws Exception {
        startTestAll();
        // On the first screen the page reads 1/38, Previous is hidden and Next is labelled with
        // the following item.
        TestItemDesActivity first = SmmiHost.build(TestItemDesActivity.class, shadowOf(all).getNextStartedActivity());
        assertEquals(View.VISIBLE, first.findViewById(R.id.footer).getVisibility());
        assertEquals("1/38", ((TextView) first.findViewById(R.id.txtPage)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.btnPrevious).getVisibility());
        assertEquals("Touch Test", ((Button) first.findViewById(R.id.btnNext)).getText().toString());

        // A pass for the current item finishes its screen, and TestAllActivity then starts
        // Touch_Test at index 1.
        SmmiHost.sendResult("Display_Test", true, "");
        assertTrue(first.isFinishing());
        Intent second = shadowOf(all).getNextStartedActivity();
        assertEquals("Touch_Test", second.getStringExtra("TestItem"));
        assertEquals(1, second.getIntExtra("index", -1));

        TestItemDesActivity touch = SmmiHost.build(TestItemDesActivity.class, second);
        assertEquals("Display Test", ((Button) touch.findViewById(R.id.btnPrevious)).getText().toString());
        // Back in mid-run shows a dialog; its positive button breaks off, and after idling both
        // the item screen and TestAllActivity are finishing.
        touch.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SmmiHost.idle();
        assertTrue(touch.isFinishing());
        assertTrue(all.isFinishing());
    }

    @Test
    public void theLastItemsResultOpensTheResultScreen() throws Exception {
        startTestAll();
        // Drops the first item's intent, so the next intent read from the queue comes from the
        // last item.
        shadowOf(all).getNextStartedActivity();
        // Jumps straight to the last item; the page then reads 38/38 and Next reads Done.
        TestItemDesActivity last = SmmiHost.build(TestItemDesActivity.class,
                SmmiHost.itemIntent("DigitalTV_Test", "", true));
        assertEquals("38/38", ((TextView) last.findViewById(R.id.txtPage)).getText().toString());
        assertEquals("Done", ((Button) last.findViewById(R.id.btnNext)).getText().toString());

        // Even a failing last result leads to TestResultActivity, with isTestAll set.
        SmmiHost.sendResult("DigitalTV_Test", false, "No picture");
        Intent done = shadowOf(all).getNextStartedActivity();
        assertEquals(TestResultActivity.class.getName(), done.getComponent().getClassName());
        assertTrue(done.getBooleanExtra("isTestAll", false));
    }

    @Test
    public void anAutomaticLastItemEndsInTheResultScreen() throws Exception {
        // The staged config has these three items in this order, all with AutoTest on; each must
        // log a pass.
        String[] items = {"CMD_MemorySize_Test", "NO_USB_CMD_Test", "BT_Test"};
        SmmiHost.stageModelConfig("AutoLast", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CONFIG><SCRIPT Sku=\"UK\">"
                + "<TEST_ITEM Name=\"CMD_MemorySize_Test\" Param=\"echo hello;hello\" ErrorCode=\"MEM01\" Disable=\"0\" AutoTest=\"1\"/>"
                + "<TEST_ITEM Name=\"NO_USB_CMD_Test\" Param=\"cat /proc/version;Linux\" ErrorCode=\"NUC01\" Disable=\"0\" AutoTest=\"1\"/>"
                + "<TEST_ITEM Name=\"BT_Test\" Param=\"0\" ErrorCode=\"BT01\" Disable=\"0\" AutoTest=\"1\"/>"
                + "</SCRIPT></CONFIG>");
        startTestAll();
        // Sends a battery broadcast with EXTRA_PLUGGED 0, meaning no power source, before the
        // items run.
        SmmiHost.battery(Map.of(BatteryManager.EXTRA_PLUGGED, 0));

        // A one-element array lets the await lambda store the intent it finds.
        Intent[] next = {shadowOf(all).getNextStartedActivity()};
        for (String item : items) {
            assertEquals(item, next[0].getStringExtra("TestItem"));
            ActivityController<TestItemDesActivity> des = Robolectric.buildActivity(TestItemDesActivity.class, next[0]).setup();
            // The description screen starts the item itself; launching that intent runs the
            // automatic test.
            SmmiHost.launch(shadowOf(des.get()).getNextStartedActivity());
            // Polls every 100 ms for up to 15 s; after the last item, the intent found is the one
            // for the result screen.
            assertTrue(SmmiHost.await(() -> (next[0] = shadowOf(all).getNextStartedActivity()) != null,
                    Duration.ofMillis(100), 15000));
            // The finished item screen goes, as on a device, and stops receiving results.
            des.pause().stop().destroy();
            assertEquals(item + ",0,Pass", SmmiHost.resultLine(item));
        }
        assertEquals(TestResultActivity.class.getName(), next[0].getComponent().getClassName());
        // The run ends with the done marker at the end of the result log.
        assertTrue(new String(Files.readAllBytes(SmmiHost.RESULT_LOG.toPath())).endsWith("[SMMI All Test Done]"));
    }

    @Test
    public void theOnlyItemIsAlsoTheLast() throws Exception {
        // With a single item, its first screen already shows Done, and its pass goes straight to
        // the result screen.
        SmmiHost.stageModelConfig("AutoLast", "<CONFIG><SCRIPT Sku=\"UK\"><TEST_ITEM Name=\"Display_Test\" Param=\"0\""
                + " ErrorCode=\"DSP01\" Disable=\"0\" AutoTest=\"0\"/></SCRIPT></CONFIG>");
        startTestAll();
        TestItemDesActivity only = SmmiHost.build(TestItemDesActivity.class, shadowOf(all).getNextStartedActivity());
        assertEquals("Done", ((Button) only.findViewById(R.id.btnNext)).getText().toString());

        SmmiHost.sendResult("Display_Test", true, "");
        assertEquals(TestResultActivity.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());
    }
}
