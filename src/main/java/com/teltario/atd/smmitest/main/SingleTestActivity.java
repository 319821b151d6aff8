/*
 * Lists every configured test item so that one can be run on its own, and keeps each row's pass or
 * fail icon up to date. onCreate builds the rows in the order of DATASET_SMMI's test item list and
 * registers a receiver for "SINGLETEST_BROADCAST" intents; tapping a row opens that row's target
 * class with its index, name and status. The receiver updates row icons through
 * setResultToListView, either for one index or by rescanning results kept in DATASET_SMMI. It also
 * appends an all-done marker to the result file once every item is finished. The menu opens the
 * result screen or resets all results.
 */
package com.teltario.atd.smmitest.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.common.TXT_HANDLER;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.adapter.TestItemAdapter;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.OBJ_TEST_ITEM;
import com.teltario.atd.smmitest.dataset.TestItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SingleTestActivity extends Activity {
    private SingleTestActivity mActivity;
    ListView list;
    ArrayList<TestItem> items = new ArrayList<TestItem>();
    /**
     * Always false here, so every screen opened from this one is told it is not part of a test-all
     * run.
     */
    private final boolean bTestAllFlag = false;
    /**
     * Lets onDestroy unregister the receiver only if onCreate got as far as registering it.
     */
    private boolean mRegisterReceiverFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_test);
        mActivity = this;
        mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
        mActivity.setTitle(getString(R.string.lvMenu_single_test));
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.gray16)));

        //Broadcast Receiver
        registerReceiver(mSingleTestReceiver, new IntentFilter("SINGLETEST_BROADCAST"));
        mRegisterReceiverFlag = true;

        Map <String, OBJ_TEST_ITEM> tmpTestItemMap = DATASET_SMMI.getTestItemMap();
        List <String> tmpTestItemList = DATASET_SMMI.getTestItemList();

        OBJ_TEST_ITEM tmpObjTestItem;
        int testitemnumber = tmpTestItemList.size();
        for ( int i = 0; i < testitemnumber; i++) {
            // Relies on every name in the ordered list having an entry in the map; a missing entry
            // gives null and the getName call below fails.
            tmpObjTestItem = tmpTestItemMap.get(tmpTestItemList.get(i));
            String strTestItemName = tmpObjTestItem.getName();
            // The label comes from a string resource named "TestItem_" plus the item name, so each
            // item needs such a resource; getIdentifier returns 0 when none exists, and getString
            // then throws.
            String strTestItemLabel = getString(
                    getResources().getIdentifier("TestItem_" + tmpObjTestItem.getName(),
                                                 "string", getPackageName()) );

            int imgId = COMMON_FUNC.getImageID(mActivity, tmpObjTestItem.getName(),
                                               "testitem_icon");
            // An empty status means no result yet, which setResultToListView shows as no icon.
            String strItemStatus = "";
            // Row height is 60/640 of the display height, for example 180 px on a 1920 px tall
            // screen.
            items.add(new TestItem(strTestItemName, strTestItemLabel,
                      imgId, TestItemDesActivity.class,
                      strItemStatus, Math.round((60f*DATASET_SMMI.getScreen_Display_Height())/640)));
        }

        TestItemAdapter adapter = new TestItemAdapter(this, items, R.layout.testitem_listview);

        list = (ListView) findViewById(R.id.LVSingleTestItem);
        list.setPadding(    Math.round((10f*DATASET_SMMI.getScreen_Display_Width())/360),
                Math.round((10f*DATASET_SMMI.getScreen_Display_Height())/640),
                Math.round((10f*DATASET_SMMI.getScreen_Display_Width())/360),
                0 );
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the class stored in the tapped row, which onCreate set to
                // TestItemDesActivity for every row.
                Intent intent = new Intent(SingleTestActivity.this, items.get(position).getContext());
                Bundle bundle = new Bundle();
                bundle.putInt("index", position);
                bundle.putString("TestItem", items.get(position).getName());
                bundle.putString("strResult", items.get(position).getStatus());
                bundle.putBoolean("isTestAll", bTestAllFlag);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
    }

    public void onPause(){
        super.onPause();
        this.overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against unregistering a receiver that was never registered, which would throw.
        if( true == mRegisterReceiverFlag ) {
            unregisterReceiver(mSingleTestReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.action_test_result:
                final Intent intent = new Intent(this, TestResultActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putBoolean("isTestAll", bTestAllFlag);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;

            case R.id.action_reset:
                Log.d(getString(R.string.app_name), getString(R.string.menu_reset_msg));

                new AlertDialog.Builder(mActivity).setTitle(getString(R.string.menu_reset))
                    .setMessage(getString(R.string.Menu_Setting_Reset_Des))
                    .setCancelable(false)
                    .setPositiveButton(R.string.layout_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // After the stored results are reset, recreate() tears this activity
                            // down and builds it again, so the list is rebuilt from DATASET_SMMI
                            // with empty statuses.
                            DATASET_SMMI.resetTestResult(mActivity);
                            for ( int i = 0; i < items.size(); i++ ) {
                                items.get(i).setStatus("0");
                            }
                            recreate();
                        }
                    })
                    .setNegativeButton(R.string.layout_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //cancel
                        }
                    }).show();

                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver mSingleTestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            String status;
            Bundle extras = data.getExtras();
            // Intents without extras or without "strStatus" are ignored before any other work,
            // including the all-done check.
            if (extras == null) {
                return;
            }
            status = extras.getString("strStatus");
            if (status == null) {
                return;
            }

            // The flag makes the marker be written only while the finish state is still false;
            // once it is set, later broadcasts skip the check.
            if( !DATASET_SMMI.ismAllTestItemFinish() ) {
                if( COMMON_FUNC.checkAllTestItemDone(DATASET_SMMI.getTestItemMap()) ) {
                    Log.d(getString(R.string.app_name), "All test item done!");
                    final String tmpStr1 = "\r\n\r\n[SMMI All Test Done]";
                    try {
                        // A write failure is only printed, and the finish flag below is still set,
                        // so the marker is not retried.
                        TXT_HANDLER.write_append(DATASET_SMMI.getSMMI_TestResult_File(), tmpStr1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    DATASET_SMMI.setmAllTestItemFinish(true);
                }
            }

            OBJ_TEST_ITEM tmpObjTestItem;
            switch (status) {
                case "singleReturn":
                    // A missing index comes back as -1, which setResultToListView rejects.
                    int tmpIndex = extras.getInt("index", -1);
                    String strResult = extras.getString("strResult");
                    setResultToListView(tmpIndex, strResult);
                    break;
                case "testResultBack":
                    for ( int i = 0; i < items.size(); i++) {
                        tmpObjTestItem = DATASET_SMMI.getTestItemMap().get(items.get(i).getName());
                        // Only rows shown as failed whose stored result is now a pass with at
                        // least one run are changed, and they are switched to "0"; all other rows
                        // keep their current icon.
                        if ( items.get(i).getStatus().equals("1")
                            && tmpObjTestItem.getTestResult()
                            && tmpObjTestItem.getTestCount() != 0 ) {
                            String tmpResult;
                            if ( tmpObjTestItem.getTestResult() ) {
                                tmpResult = "0" ;
                            } else {
                                tmpResult = "1" ;
                            }
                            setResultToListView(i, tmpResult);
                        }
                    }
                    break;
            }
        }
    };

    private void setResultToListView(int index, String strResult) {
        // Drops out-of-range indexes and null results, so stray broadcast values cannot index past
        // the list.
        if (index < 0 || index >= items.size() || strResult == null) {
            return;
        }
        // When no view is found for the row, neither the icon nor the stored status changes.
        View v = COMMON_FUNC.getViewByPosition(index, list);
        if (v == null) System.out.println("v is null");
        else {
            ImageView imgStatus = (ImageView) v.findViewById(R.id.status);
            items.get(index).setStatus(strResult);
            // Any status other than "0", "1" or "" is still stored on the row but leaves the icon
            // as it was.
            switch (strResult) {
                case "0":
                    imgStatus.setImageResource(R.drawable.asus_diagnostic_ic_pass2);
                    break;
                case "1":
                    imgStatus.setImageResource(R.drawable.asus_diagnostic_ic_fail2);
                    break;
                case "":
                    imgStatus.setImageResource(0);
                    break;
            }
        }
    }
}
