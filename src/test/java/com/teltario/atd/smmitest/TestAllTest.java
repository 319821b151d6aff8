package com.teltario.atd.smmitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.atd.smmitest.main.TestAllActivity;
import com.teltario.atd.smmitest.main.TestItemDesActivity;
import com.teltario.atd.smmitest.main.TestResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TestAllTest {
    private TestAllActivity all;

    @Before
    public void setUp() throws Exception {
        SmmiHost.startApp();
        all = SmmiHost.build(TestAllActivity.class, new Intent());
    }

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    @Test
    public void stepsThroughTheItemsWithTheFooterAndAsksBeforeBreakingOff() {
        TestItemDesActivity first = SmmiHost.build(TestItemDesActivity.class, shadowOf(all).getNextStartedActivity());
        assertEquals(View.VISIBLE, first.findViewById(R.id.footer).getVisibility());
        assertEquals("1/38", ((TextView) first.findViewById(R.id.txtPage)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.btnPrevious).getVisibility());
        assertEquals("Touch Test", ((Button) first.findViewById(R.id.btnNext)).getText().toString());

        SmmiHost.sendResult("Display_Test", true, "");
        assertTrue(first.isFinishing());
        Intent second = shadowOf(all).getNextStartedActivity();
        assertEquals("Touch_Test", second.getStringExtra("TestItem"));
        assertEquals(1, second.getIntExtra("index", -1));

        TestItemDesActivity touch = SmmiHost.build(TestItemDesActivity.class, second);
        assertEquals("Display Test", ((Button) touch.findViewById(R.id.btnPrevious)).getText().toString());
        touch.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SmmiHost.idle();
        assertTrue(touch.isFinishing());
        assertTrue(all.isFinishing());
    }

    @Test
    public void theLastItemsResultOpensTheResultScreen() {
        shadowOf(all).getNextStartedActivity();
        TestItemDesActivity last = SmmiHost.build(TestItemDesActivity.class,
                SmmiHost.itemIntent("DigitalTV_Test", "", true));
        assertEquals("38/38", ((TextView) last.findViewById(R.id.txtPage)).getText().toString());
        assertEquals("Done", ((Button) last.findViewById(R.id.btnNext)).getText().toString());

        SmmiHost.sendResult("DigitalTV_Test", false, "No picture");
        Intent done = shadowOf(all).getNextStartedActivity();
        assertEquals(TestResultActivity.class.getName(), done.getComponent().getClassName());
        assertTrue(done.getBooleanExtra("isTestAll", false));
    }
}
