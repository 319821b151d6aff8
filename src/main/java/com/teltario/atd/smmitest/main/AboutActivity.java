/*
 * Shows an About screen as a list of four rows (model name, app version, legal text and website),
 * all fed through AboutItemAdapter. Screen orientation, model name and display size come from
 * DATASET_SMMI, and each row gets the display height. The screen reuses the repair screen's layout
 * and list view.
 */
package com.teltario.atd.smmitest.main;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ListView;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.adapter.AboutItemAdapter;
import com.teltario.atd.smmitest.dataset.AboutItem;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;

import java.util.ArrayList;

public class AboutActivity extends Activity {
    AboutActivity mActivity;
    ListView list;
    ArrayList<AboutItem> items = new ArrayList<AboutItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair);
        mActivity = this;
        mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        String app_ver = "";
        // Reads the installed app's versionName; if the package lookup fails, the Version row
        // shows an empty string.
        try {
            app_ver = mActivity.getPackageManager().getPackageInfo(getPackageName(),
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        items.add(new AboutItem("ModelName",
                getString(R.string.Menu_Setting_About_ModelName),
                DATASET_SMMI.getModelName(),
                DATASET_SMMI.getScreen_Display_Height()));
        items.add(new AboutItem("Version",
                getString(R.string.Menu_Setting_About_Version),
                app_ver,
                DATASET_SMMI.getScreen_Display_Height()));
        items.add(new AboutItem("LegalInfo",
                getString(R.string.Menu_Setting_About_LegalInfo),
                getString(R.string.menu_about_msg),
                DATASET_SMMI.getScreen_Display_Height()));
        items.add(new AboutItem("Website",
                getString(R.string.Menu_Setting_About_Website),
                getString(R.string.Menu_Setting_About_Website_Des),
                DATASET_SMMI.getScreen_Display_Height()));
        AboutItemAdapter adapter = new AboutItemAdapter(this, items, R.layout.about_listview);

        list = (ListView) findViewById(R.id.lvRepair);
        // Padding is scaled from a 360 by 640 reference screen. Example: on a 1080 by 1920 display
        // this gives 12*1080/360 = 36 px on the left and right and 10*1920/640 = 30 px on top.
        list.setPadding(    Math.round((12f*DATASET_SMMI.getScreen_Display_Width())/360),
                Math.round((10f*DATASET_SMMI.getScreen_Display_Height())/640),
                Math.round((12f*DATASET_SMMI.getScreen_Display_Width())/360),
                0 );
        list.setAdapter(adapter);
    }
    public void onPause(){
        super.onPause();
        // Passing 0 for both animations makes leaving this screen happen with no transition.
        this.overridePendingTransition(0, 0);
    }
}
