package com.teltario.atd.smmitest;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.teltario.atd.smmitest.dataset.AboutItem;
import com.teltario.atd.smmitest.main.AboutActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @After
    public void tearDown() throws Exception {
        SmmiHost.unlinkFilesFolder();
    }

    @Test
    public void showsModelVersionLegalTextAndWebsite() throws Exception {
        SmmiHost.startApp();
        AboutActivity about = SmmiHost.build(AboutActivity.class, new Intent());
        ListAdapter rows = ((ListView) about.findViewById(R.id.lvRepair)).getAdapter();
        assertEquals(4, rows.getCount());
        assertEquals("robolectric", ((AboutItem) rows.getItem(0)).getDescription());
        assertEquals("1.0", ((AboutItem) rows.getItem(1)).getDescription());
        assertEquals(about.getString(R.string.menu_about_msg), ((AboutItem) rows.getItem(2)).getDescription());
        assertEquals("Website", ((AboutItem) rows.getItem(3)).getLabel());
    }
}
