/*
 * Runs every test item one after another, in list order. onCreate builds a TestItem for each entry
 * of DATASET_SMMI's item list, registers a receiver for "TESTALL_BROADCAST" and starts
 * TestItemDesActivity on index 0. Each item screen reports back through that broadcast. "next"
 * stores the item's result and launches the following index, "done" stores it and opens
 * TestResultActivity, and "testallBack" or any other status closes this activity. The items list
 * and tmpTestItemList share indexes, so the index carried in each bundle addresses both.
 */
package com.teltario.atd.smmitest.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.common.TXT_HANDLER;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.OBJ_TEST_ITEM;
import com.teltario.atd.smmitest.dataset.TestItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestAllActivity extends Activity {
    /**
     * Per-item status store for this run, in the same order as tmpTestItemList; each status starts
     * as an empty string and is filled from a broadcast's "strResult".
     */
    ArrayList<TestItem> items;

    List<String> tmpTestItemList;
    Map<String, OBJ_TEST_ITEM> tmpTestItemMap;

    private final boolean bTestAllFlag = true;
    private TestAllActivity mActivity;
    /**
     * Becomes true only after registerReceiver, so onDestroy unregisters only a receiver that was
     * actually registered.
     */
    private boolean mRegisterReceiverFlag;

    public TestAllActivity() {
        this.items = new ArrayList<TestItem>();//全選測試清單
        this.mRegisterReceiverFlag=false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("T_Create");
        super.onCreate(savedInstanceState);
        this.mActivity = this;
        mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
        mActivity.setTitle(getString(R.string.lvMenu_test_all));
        int FIRSTITEM =0;
        tmpTestItemMap = DATASET_SMMI.getTestItemMap();
        tmpTestItemList = DATASET_SMMI.getTestItemList();
        int testitemnumber = tmpTestItemList.size();
        for(int i = 0 ;i < testitemnumber ; i++){
            OBJ_TEST_ITEM tmpObjTestItem = tmpTestItemMap.get(tmpTestItemList.get(i));
            String strTestItemName = tmpObjTestItem.getName();
            // Needs a string resource named TestItem_<name> for every listed item, since the
            // identifier lookup feeds getString directly.
            String strTestItemLabel = this.getString(getResources().getIdentifier("TestItem_" + tmpObjTestItem.getName(), "string", this.getPackageName()));
            int imgId = getResources().getIdentifier("asus_diagnostic_ic_" + "BT_Test".toLowerCase(), "drawable", getPackageName());
            String strItemStatus = "";
            items.add(new TestItem(strTestItemName, strTestItemLabel, imgId, TestItemDesActivity.class, strItemStatus));
        }//for loop結束

        // receiving the back event
        registerReceiver(this.mTestAllReceiver, (new IntentFilter("TESTALL_BROADCAST")));
        this.mRegisterReceiverFlag=true;

        // The receiver is registered above, before this launch, so the first item's report can
        // already be received.
        Intent intent = new Intent(this, TestItemDesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("index", FIRSTITEM);
        bundle.putString("TestItem", tmpTestItemList.get(FIRSTITEM));//執行第一個ITEM
        // Item 0's status is still the empty string at this point.
        bundle.putString("strResult", items.get(FIRSTITEM).getStatus());
        bundle.putBoolean("isTestAll", bTestAllFlag);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void onPause() {
        super.onPause();
        // Passing 0,0 suppresses the transition animation, matching the FLAG_ACTIVITY_NO_ANIMATION
        // set on each launch.
        overridePendingTransition(0,0);
    }

    public void onDestroy() {
        System.out.println("A_Destory");
        super.onDestroy();
        if (true == this.mRegisterReceiverFlag) {
            unregisterReceiver(this.mTestAllReceiver);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles every item screen's report and reads the extras "strStatus", "index" and
     * "strResult".
     */
    private BroadcastReceiver mTestAllReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent data) {
            Intent intentNext;
            Bundle bundleNext;

            String str_case = data.getExtras().getString("strStatus");
            // The finish flag in DATASET_SMMI means the done marker is appended at most once,
            // although this check runs on every broadcast.
            if (false == DATASET_SMMI.ismAllTestItemFinish()) {
                if (COMMON_FUNC.checkAllTestItemDone(DATASET_SMMI.getTestItemMap())) {
                    Log.d(TestAllActivity.this.getString(R.string.app_name), "All test item done!");

                    String tmpStr1="\r\n\r\n[SMMI All Test Done]";
                    try {
                        // Appends to the shared result file; a write failure is only printed, and
                        // the finish flag is still set afterwards.
                        TXT_HANDLER.write_append(DATASET_SMMI.getSMMI_TestResult_File(), tmpStr1);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    DATASET_SMMI.setmAllTestItemFinish(true);
                }
            }

            switch (str_case)
            {
                case "next":
                    System.out.println(tmpTestItemList.get(data.getExtras().getInt("index"))+" T_next:"+tmpTestItemList.get(data.getExtras().getInt("index")+1));
                    // For example, index 2 reporting "next" stores its result in items[2] and
                    // launches index 3 carrying items[3]'s current status.
                    items.get(data.getExtras().getInt("index")).setStatus(data.getExtras().getString("strResult"));
                    intentNext = new Intent(TestAllActivity.this, TestItemDesActivity.class);
                    bundleNext= new Bundle();
                    bundleNext.putInt("index", data.getExtras().getInt("index")+1);
                    bundleNext.putString("TestItem", tmpTestItemList.get(data.getExtras().getInt("index")+1));
                    bundleNext.putString("strResult", items.get(data.getExtras().getInt("index")+1).getStatus());
                    bundleNext.putBoolean("isTestAll", true);
                    intentNext.putExtras(bundleNext);
                    intentNext.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intentNext);
                    break;
                case "done":
                    System.out.println(tmpTestItemList.get(data.getExtras().getInt("index")) + "T_done");
                    items.get(data.getExtras().getInt("index")).setStatus(data.getExtras().getString("strResult"));
                    // TestResultActivity receives only isTestAll=true and rebuilds its list from
                    // DATASET_SMMI, not from items.
                    Intent intentDone = new Intent(TestAllActivity.this, TestResultActivity.class);
                    Bundle bundleDone = new Bundle();
                    bundleDone.putBoolean("isTestAll", true);
                    intentDone.putExtras(bundleDone);
                    intentDone.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intentDone);
                    break;
                case "testallBack":
                    System.out.println("T_test all back");
                    // TestResultActivity sends this status on back or home when it was opened in
                    // test-all mode.
                    finish();
                    break;
                default:
                    System.out.println("T_test all default");
                    finish(); //not valid value
                    break;
            }
        }
    };
}
