/*
 * Records the display size and orientation in DATASET_SMMI, loads the dataset, makes sure the
 * result log exists and then builds a three-row menu whose rows each start one screen. The dataset
 * check and the log step must both succeed before the menu is built: a false check or any
 * exception makes onCreate return early, and the list stays empty. COMMON_FUNC.doInitLog runs only
 * when the log file was just created, so a later start keeps the results already written.
 */
package com.teltario.atd.smmitest.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.common.DIALOG_HANDLER;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.adapter.MUAdapter;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.MUItem;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher: loads the settings and config into DATASET_SMMI, creates the result log, and lists
 * Single test, Test all and About.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        DATASET_SMMI.setScreen_Display_Width(size.x);
        DATASET_SMMI.setScreen_Display_Height(size.y);
        // Orientation follows from the pixel sizes: 1280 x 800 gives landscape, while a square
        // display counts as portrait because x > y is false.
        DATASET_SMMI.setScreen_Orientation(size.x > size.y ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {
            // A failed check returns without a dialog, leaving the screen with no menu and the
            // first-create flag unchanged.
            if (!DATASET_SMMI.checkDATASET_SMMI(this))
                return;
            DATASET_SMMI.setFirstCreate(false);
            File logFile = DATASET_SMMI.getSMMI_TestResult_File();
            // The log is created and initialised only when it is missing; deleting the file is
            // what makes the next start write it anew.
            if (!logFile.exists()) {
                logFile.createNewFile();
                COMMON_FUNC.doInitLog(this);
            }
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), e.toString());
            // Any exception from the check or from file creation ends here, and the menu is
            // skipped.
            DIALOG_HANDLER.ErrorDialog(this, getString(R.string.term_error), e.toString());
            return;
        }

        // Row height scales 60 px per 640 px of display height: a height of 800 gives 75, and 1280
        // gives 120.
        int rowHeight = Math.round(60f * size.y / 640);
        final ArrayList<MUItem> items = new ArrayList<MUItem>();
        items.add(new MUItem("single_test", getString(R.string.lvMenu_single_test),
                android.R.drawable.ic_menu_agenda, SingleTestActivity.class, rowHeight));
        items.add(new MUItem("test_all", getString(R.string.lvMenu_test_all),
                android.R.drawable.ic_media_play, TestAllActivity.class, rowHeight));
        items.add(new MUItem("about", getString(R.string.lvMenu_about),
                android.R.drawable.ic_menu_info_details, AboutActivity.class, rowHeight));

        ListView list = (ListView) findViewById(R.id.lvMenu);
        list.setAdapter(new MUAdapter(this, items, R.layout.menu_listview));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the items list directly, so rows must stay in the same
                // order the adapter was given; getContext returns the activity class passed to
                // MUItem.
                startActivity(new Intent(MainActivity.this, items.get(position).getContext()));
            }
        });
    }
}
