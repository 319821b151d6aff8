/*
 * Checks TestResultActivity after one item has been reported four times. It covers the summary
 * file the activity writes, the per-item counts its list shows, and that clicking a failed row
 * reopens that item. Results are sent through SmmiHost to an item screen built beforehand, and the
 * files folder is unlinked afterwards.
 */
package com.teltario.atd.smmitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.atd.smmitest.main.TestItemDesActivity;
import com.teltario.atd.smmitest.main.TestResultActivity;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestResultTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    @Test
    public void listsTheCountsWritesTheSummaryAndReopensAFailedItem() throws Exception {
        SmmiHost.startApp();
        // The item screen is built first so that the results sent below are received.
        SmmiHost.build(TestItemDesActivity.class, SmmiHost.itemIntent("Touch_Test", "", false));
        // One pass and three fails give Test_Count 4, Pass_Count 1 and Fail_Count 3, with each
        // fail listed by its message in order and the repeated message kept.
        SmmiHost.sendResult("Touch_Test", true, "");
        SmmiHost.sendResult("Touch_Test", false, "Dead zone");
        SmmiHost.sendResult("Touch_Test", false, "Stuck pixel");
        SmmiHost.sendResult("Touch_Test", false, "Dead zone");

        TestResultActivity result = SmmiHost.build(TestResultActivity.class, new Intent().putExtra("isTestAll", false));

        String summary = new String(Files.readAllBytes(SmmiHost.FILES.resolve("SMMI_TestSummary.txt")));
        assertTrue(summary.contains("TestItem_Count = 38\r\n"));
        // Display_Test never ran, yet it is listed as failed before Touch_Test, and its section
        // shows all counts at zero.
        assertTrue(summary.contains("Fail_TestItem = Display_Test,Touch_Test,"));
        assertTrue(summary.contains("[Touch_Test]\r\nTest_Count = 4\r\nPass_Count = 1\r\nFail_Count = 3\r\n"
                + "Test_1 = Pass\r\nTest_2 = Dead zone\r\nTest_3 = Stuck pixel\r\nTest_4 = Dead zone\r\n"));
        assertTrue(summary.contains("[Display_Test]\r\nTest_Count = 0\r\nPass_Count = 0\r\nFail_Count = 0\r\n"));

        ListView list = (ListView) result.findViewById(R.id.lvTestItem);
        shadowOf(list).populateItems();
        // One row for each of the 38 items; row 1 is Touch_Test with its pass and fail counts.
        assertEquals(38, list.getAdapter().getCount());
        assertEquals("Passed:1 Failed:3",
                ((TextView) list.getChildAt(1).findViewById(R.id.count)).getText().toString());

        // Clicking row 0, Display_Test, starts nothing; row 1 reopens Touch_Test with isTestResult
        // set.
        shadowOf(list).performItemClick(0);
        assertNull(shadowOf(result).getNextStartedActivity());
        shadowOf(list).performItemClick(1);
        Intent reopened = shadowOf(result).getNextStartedActivity();
        assertEquals("Touch_Test", reopened.getStringExtra("TestItem"));
        assertTrue(reopened.getBooleanExtra("isTestResult", false));
    }
}
