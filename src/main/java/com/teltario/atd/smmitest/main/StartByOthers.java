/*
 * Entry point for when another component launches the app with a "TestItem" extra. It records the
 * display size and orientation into DATASET_SMMI, loads the test data, acts on the extra and then
 * closes itself. "InitTestItem" copies every test item name into TestItemProvider, "getTestItem"
 * does nothing beyond the setup, and any other value is taken as one item name to run on its own
 * in TestItemDesActivity. TestAllActivity and TestResultActivity later read the stored screen
 * values for orientation, padding and row height, so this setup has to run first.
 */
package com.teltario.atd.smmitest.main;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.OBJ_TEST_ITEM;

import java.util.List;
import java.util.Map;

public class StartByOthers extends Activity {
    private static ContentResolver mContRes;
    private boolean isTestAll;
    private String strResult;
    private String testItem;
    private int indexOfTestItem;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int width,height;
        Point size;
        float density;
        density = this.getResources().getDisplayMetrics().density;
        size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        width = size.x;
        height = size.y;

        Log.d(getString(R.string.app_name),"width=" + width + " height=" + height);
        Log.d(getString(R.string.app_name),"density=" + density);

        DATASET_SMMI.setScreen_Display_Width(width);
        DATASET_SMMI.setScreen_Display_Height(height);

        // The longer side picks the lock: 1080x1920 gives portrait and 1920x1080 gives landscape,
        // while a square display falls to portrait.
        if(width > height) {
            DATASET_SMMI.setScreen_Orientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.d(getString(R.string.app_name),"set SCREEN_ORIENTATION_LANDSCAPE");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            DATASET_SMMI.setScreen_Orientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.d(getString(R.string.app_name),"set SCREEN_ORIENTATION_PORTRAIT");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // If the dataset check reports false, onCreate returns before reading the extras and
        // without calling finish; an exception from the check is only printed and setup goes on.
        try{
            if (DATASET_SMMI.checkDATASET_SMMI(this)==false)
                return;
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        mContRes = getContentResolver();
        ContentValues values = new ContentValues();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        this.isTestAll = false;
        this.strResult = "";
        this.testItem = bundle.getString("TestItem");
        this.indexOfTestItem = -1;

        Map<String, OBJ_TEST_ITEM> tmpTestItemMap = DATASET_SMMI.getTestItemMap();
        List<String> tmpTestItemList = DATASET_SMMI.getTestItemList();
        OBJ_TEST_ITEM item = tmpTestItemMap.get(this.testItem);
        if (testItem.equals("InitTestItem"))
        {
            // The same ContentValues is reused, and put replaces the "testitem" key on each pass,
            // so each insert carries one name in list order.
            for (String s : tmpTestItemList) {
                values.put("testitem", s);
                mContRes.insert(TestItemProvider.CONTENT_URI, values);
            }
        }else
        {
            if (testItem.equals("getTestItem"))
            {
            }else
            {
                // indexOf gives -1 when the name is not in the list, and that value is passed on
                // as "index".
                this.indexOfTestItem = tmpTestItemList.indexOf(this.testItem);
                Intent intentDes = new Intent(this, TestItemDesActivity.class);
                Bundle bundleDes= new Bundle();
                bundleDes.putInt("index", this.indexOfTestItem);
                bundleDes.putString("TestItem", this.testItem);
                bundleDes.putString("strResult", this.strResult);
                bundleDes.putBoolean("isTestAll", this.isTestAll);
                intentDes.putExtras(bundleDes);
                intentDes.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intentDes);

                // On API 23 and later a permission screen is also started, after the item screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intentPermission = new Intent();
                    intentPermission.setClass(this, PERMISSION_REQUEST.class);
                    startActivityForResult(intentPermission, 0);
                }
            }
        }
        // Reached on every path that passed the dataset check, so this activity does not stay on
        // screen after handling the extra.
        finish();
    }
}
