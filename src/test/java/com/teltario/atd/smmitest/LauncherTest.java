/*
 * Robolectric tests for the launcher and About screens. They check that a start loads 38 items,
 * writes a header plus one Initialize line per item, shows three menu rows, opens Single test from
 * the first row, and that About lists four rows.
 */
package com.teltario.atd.smmitest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.atd.smmitest.dataset.AboutItem;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.main.AboutActivity;
import com.teltario.atd.smmitest.main.MainActivity;
import com.teltario.atd.smmitest.main.SingleTestActivity;

import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    @Test
    public void startLoadsTheConfigWritesTheLogAndShowsThreeRows() throws Exception {
        // startApp links the files folder first; without the link the launcher's log would land
        // outside RESULT_LOG.
        MainActivity main = SmmiHost.startApp();

        // No per-model config is staged here, so 38 is the item count the app loads without one.
        assertEquals(38, DATASET_SMMI.getTestItemList().size());
        List<String> log = Files.readAllLines(SmmiHost.RESULT_LOG.toPath());
        assertEquals("[SMMI Test Result]", log.get(0));
        // 39 lines: the header plus one Initialize line for each of the 38 items, in list order.
        assertEquals(39, log.size());
        assertEquals("Display_Test,DSP01,Initialize", log.get(1));
        assertEquals("DigitalTV_Test,DTV01,Initialize", log.get(38));

        ListView list = (ListView) main.findViewById(R.id.lvMenu);
        // populateItems lays the rows out, so getChildCount and getChildAt see them.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        assertEquals("Single test", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("About", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());

        // Clicking row 0 must start SingleTestActivity, which getNextStartedActivity reports.
        shadowOf(list).performItemClick(0);
        assertEquals(SingleTestActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsModelVersionLegalTextAndWebsite() throws Exception {
        SmmiHost.startApp();
        AboutActivity about = SmmiHost.build(AboutActivity.class, new Intent());
        ListAdapter rows = ((ListView) about.findViewById(R.id.lvRepair)).getAdapter();
        assertEquals(4, rows.getCount());
        // "robolectric" is the device model that Robolectric reports by default.
        assertEquals("robolectric", ((AboutItem) rows.getItem(0)).getDescription());
        assertEquals("1.0", ((AboutItem) rows.getItem(1)).getDescription());
        assertEquals(about.getString(R.string.menu_about_msg), ((AboutItem) rows.getItem(2)).getDescription());
        assertEquals("Website", ((AboutItem) rows.getItem(3)).getLabel());
    }
}
