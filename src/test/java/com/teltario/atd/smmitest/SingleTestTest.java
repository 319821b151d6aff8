/*
 * Robolectric tests for the Single test list and the item screen. They cover row order and icons,
 * opening an item, the permission request before a run, which test class is started with what
 * extras, logging a failed result, the status shown after going back, and resetting the log from
 * the menu. Every test starts from a launched app with the list laid out, and tearDown unlinks the
 * files folder.
 */
package com.teltario.atd.smmitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.TestItem;
import com.teltario.atd.smmitest.main.SingleTestActivity;
import com.teltario.atd.smmitest.main.TestItemDesActivity;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SingleTestTest {
    private SingleTestActivity single;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        SmmiHost.startApp();
        single = SmmiHost.build(SingleTestActivity.class, new Intent());
        list = (ListView) single.findViewById(R.id.LVSingleTestItem);
        // Rows are laid out so getChildAt returns views for the visible items.
        shadowOf(list).populateItems();
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    private static int drawableOf(View row, int id) {
        // getCreatedFromResId gives the resource id the row's drawable was loaded from, so icons
        // can be compared by id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsEveryItemInOrderAndOpensTheTappedOne() {
        assertEquals(38, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("Display Test", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.asus_diagnostic_ic_display_test, drawableOf(first, R.id.img));
        assertEquals("DigitalTV_Test", ((TestItem) list.getAdapter().getItem(37)).getName());

        // Position 5 is Headset_Test, and the started intent carries that item name and index 5.
        shadowOf(list).performItemClick(5);
        Intent opened = shadowOf(single).getNextStartedActivity();
        assertEquals(TestItemDesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Headset_Test", opened.getStringExtra("TestItem"));
        assertEquals(5, opened.getIntExtra("index", -1));
    }

    @Test
    public void itemScreenAsksPermissionsRunsTheMappedClassAndLogsTheResult() throws Exception {
        // The index is looked up by name so the test does not depend on where SDcard_Test sits in
        // the list.
        int index = DATASET_SMMI.getTestItemList().indexOf("SDcard_Test");
        shadowOf(list).performItemClick(index);
        TestItemDesActivity des = SmmiHost.build(TestItemDesActivity.class, shadowOf(single).getNextStartedActivity());
        assertEquals("SDcard Test", des.getTitle().toString());
        assertEquals("The SD card is written and read.",
                ((TextView) des.findViewById(R.id.txtDescription)).getText().toString());
        // The result area stays hidden until a result arrives.
        assertEquals(View.INVISIBLE, des.findViewById(R.id.lyResult).getVisibility());

        // The Start button asks for the camera, microphone and phone-state permissions before
        // anything runs.
        des.findViewById(R.id.btnTestAgain).performClick();
        String[] asked = shadowOf(des).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE), Arrays.asList(asked));
        // Answering the request with all three granted is what makes the screen start the mapped
        // test class.
        des.onRequestPermissionsResult(shadowOf(des).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(des).getNextStartedActivity();
        assertEquals("com.teltario.atd.smmitest.testfunction.Storage_Test", started.getComponent().getClassName());
        assertEquals("SDcard_Test", started.getStringExtra(des.getString(R.string.intent_extra_TestItem)));
        // The test class gets the item name and the input path as extras named by string
        // resources.
        assertEquals("/storage/sdcard1", started.getStringExtra(des.getString(R.string.intent_extra_Input)));

        SmmiHost.sendResult("SDcard_Test", false, "No SD card");
        // A failed result rewrites the item's log line with its error code and the description,
        // and raises its run count to 1.
        assertEquals("SDcard_Test,SDC01,No SD card", SmmiHost.resultLine("SDcard_Test"));
        assertEquals(1, DATASET_SMMI.getTestItemMap().get("SDcard_Test").getTestCount());
        assertEquals("SDcard Test failed.", ((TextView) des.findViewById(R.id.txtResult)).getText().toString());

        // Back finishes the screen; idle lets the list pick up the new status.
        des.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SmmiHost.idle();
        assertTrue(des.isFinishing());
        // Status "1" marks a failed item, and the row then shows the fail icon.
        assertEquals("1", ((TestItem) list.getAdapter().getItem(index)).getStatus());
        assertEquals(R.drawable.asus_diagnostic_ic_fail2,
                drawableOf(list.getAdapter().getView(index, null, list), R.id.status));
    }

    @Test
    public void resetWritesTheLogAnewAndClearsTheResults() throws Exception {
        SmmiHost.build(TestItemDesActivity.class, SmmiHost.itemIntent("Touch_Test", "", false));
        SmmiHost.sendResult("Touch_Test", false, "Dead zone");
        assertEquals("Touch_Test,TCH01,Dead zone", SmmiHost.resultLine("Touch_Test"));

        shadowOf(single).clickMenuItem(R.id.action_reset);
        // Reset acts only after the confirm dialog's positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SmmiHost.idle();

        // After a reset the log is back to the header and 38 Initialize lines, and the run count
        // is zero again.
        assertEquals("Touch_Test,TCH01,Initialize", SmmiHost.resultLine("Touch_Test"));
        assertEquals(39, Files.readAllLines(SmmiHost.RESULT_LOG.toPath()).size());
        assertEquals(0, DATASET_SMMI.getTestItemMap().get("Touch_Test").getTestCount());
        // Readable by other programs, writable by this app alone.
        assertFalse(Files.getPosixFilePermissions(SmmiHost.FILES).contains(PosixFilePermission.OTHERS_WRITE));
        assertFalse(Files.getPosixFilePermissions(SmmiHost.RESULT_LOG.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }
}
