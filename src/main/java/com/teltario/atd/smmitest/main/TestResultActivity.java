/*
 * Shows the outcome of the test items and writes a summary file. onCreate calls
 * writeToSummaryFile. That method walks every enabled OBJ_TEST_ITEM in DATASET_SMMI, builds the
 * display list, the per-run history text and the pass and fail name lists, and overwrites
 * SMMI_TestSummary.txt in the app's files folder. Failed items that have at least one run can be
 * tapped to reopen TestItemDesActivity for that item. A "TESTRESULT_BROADCAST" recreates the
 * activity so the list and file are rebuilt from current data, and leaving the screen sends a
 * broadcast to the flow it was opened from.
 */
package com.teltario.atd.smmitest.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.common.TXT_HANDLER;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.adapter.TestItemAdapter;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.OBJ_TEST_ITEM;
import com.teltario.atd.smmitest.dataset.TestItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TestResultActivity extends Activity {

    /**
     * Replaced in onCreate by the list from writeToSummaryFile; the click handler indexes into it
     * by list position.
     */
    ArrayList<TestItem> items = new ArrayList<TestItem>();
    ListView list;
    private Intent mIntent;
    private TestResultActivity mActivity;
    /**
     * While the summary is built, this list and the next two gain entries: mFailItems and
     * mFailRunSequence one per enabled item, mFailCount only for items with zero runs or with
     * failures.
     */
    private List<String>mFailItems = new ArrayList<String>();
    private List<String>mFailRunSequence = new ArrayList<String>();                 //Run sequence
    private List<String>mFailCount = new ArrayList<String>();
    private int screenWidth;
    private int screenHeight;
    /**
     * Cleared as soon as any enabled item has zero runs or any recorded failure.
     */
    private boolean mFinalTestResult = true;
    private boolean isTestAll = false;

    private boolean mRegisterReceiverFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result);
        this.mActivity = this;
        mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
        // getExtras must be non-null here; both launches of this activity shown in this code set
        // isTestAll.
        this.isTestAll = this.getIntent().getExtras().getBoolean("isTestAll");
        System.out.println("testresult auto=" + this.isTestAll);
        screenWidth = DATASET_SMMI.getScreen_Display_Width();
        screenHeight = DATASET_SMMI.getScreen_Display_Height();

        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.gray16)));

        // Registered before the list is built, and the flag lets onDestroy unregister only when
        // this line has run.
        registerReceiver(this.mTestResultReceiver, (new IntentFilter("TESTRESULT_BROADCAST")));
        this.mRegisterReceiverFlag = true;

        items = this.writeToSummaryFile();
        TestItemAdapter lvAdapter = new TestItemAdapter(this, items, R.layout.testresult_listview);
        list = (ListView) findViewById(R.id.lvTestItem);
        // Padding scales from a 360x640 reference: a width of 1080 gives round(1080*10/360)=30 px
        // left and right, a height of 1920 gives round(1920*10/640)=30 px on top, and the bottom
        // stays 0.
        list.setPadding(Math.round((screenWidth * 10 / 360.0F)), Math.round((screenHeight * 10 / 640.0F)), Math.round((screenWidth * 10 / 360.0F)), 0);
        list.setAdapter(lvAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Status "1" marks a failed item (set by tmpResult in writeToSummaryFile), so taps
                // on passed items are ignored.
                if(items.get(position).getStatus().equals("1")) {
                    int passCount = items.get(position).getPassCount();
                    int totalCount = passCount + items.get(position).getFailCount();
                    // An item with zero runs (pass+fail=0) is not reopened.
                    if(totalCount != 0) {
                        Intent intent = new Intent(TestResultActivity.this, items.get(position).getContext());
                        Bundle bundle = new Bundle();
                        bundle.putInt("index", position);
                        bundle.putString("TestItem", items.get(position).getName());
                        bundle.putString("strResult", items.get(position).getStatus());
                        bundle.putBoolean("isTestAll", false);
                        // isTestAll is false here even during a test-all run, and isTestResult
                        // marks the launch as coming from this list.
                        bundle.putBoolean("isTestResult", true);
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    public void onDestroy() {
        super.onDestroy();
        if (true == this.mRegisterReceiverFlag) {
            unregisterReceiver(this.mTestResultReceiver);
        }
    }

    /**
     * recreate runs onDestroy and then onCreate, so the receiver is unregistered and registered
     * again and the summary file is rewritten.
     */
    private BroadcastReceiver mTestResultReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent data) {
            // receiving a event sent to this activity
            TestResultActivity.this.recreate();
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Writing test result to file
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public ArrayList<TestItem> writeToSummaryFile() {
        // Write product information
        String strLogHeader = "[Device Information]\r\n";
        // Header lines end in CRLF; Device_Model comes from getDeviceID, which can spend up to
        // about 2.5 s sleeping between retries.
        strLogHeader += "Product_Name = " + DATASET_SMMI.getModelName() + "\r\n";
        strLogHeader += "Device_Model = " + mActivity.getDeviceID() + "\r\n";
        strLogHeader += "Image_Version = " + android.os.Build.VERSION.INCREMENTAL + "\r\n";
        strLogHeader += "\r\n[SMMI TEST RESULT]\r\n";
        strLogHeader += "TestItem_Count = " + DATASET_SMMI.getTestItemCount() + "\r\n";

        MyLogInfo tmpLogInfo = new MyLogInfo();
        // Item order here comes from the map's values(), not from getTestItemList.
        Iterator<OBJ_TEST_ITEM> iterator = DATASET_SMMI.getTestItemMap().values().iterator();
        ArrayList<TestItem> items = new ArrayList<TestItem>();
        int tmpCycleCount = Integer.MAX_VALUE;
        // Gather all Test Item Information
        while (iterator.hasNext()) {
            OBJ_TEST_ITEM tmpTestItem = iterator.next();

            // An item whose disable field is "1" gets no row, no history and no counts, and does
            // not affect mFinalTestResult.
            if(tmpTestItem.getDisable().equals("1"))
                continue;

            if(tmpTestItem.getTestCount() < tmpCycleCount) {
                tmpCycleCount = tmpTestItem.getTestCount();
            }

            // The pass count is derived: 5 runs with 2 FailInfo entries gives Pass_Count 3.
            int tmpFailCount = tmpTestItem.getFailInfoList().size();
            int tmpPassCount = tmpTestItem.getTestCount() - tmpFailCount;

            // create pass/ fail test item list
            if (tmpTestItem.getTestResult() == true) {
                // Names are joined with commas, so A followed by B gives "A,B".
                if (tmpLogInfo.strPassTestItemList != "") {
                    tmpLogInfo.strPassTestItemList += ",";
                }
                tmpLogInfo.strPassTestItemList += tmpTestItem.getName();
            } else {
                if (tmpLogInfo.strFailTestItemList != "") {
                    tmpLogInfo.strFailTestItemList += ",";
                }
                tmpLogInfo.strFailTestItemList += tmpTestItem.getName();
            }

            tmpLogInfo.strTestItmeTestHistory += "\r\n[" + tmpTestItem.getName() + "]";
            tmpLogInfo.strTestItmeTestHistory += "\r\nTest_Count = " + tmpTestItem.getTestCount();
            tmpLogInfo.strTestItmeTestHistory += "\r\nPass_Count = " + tmpPassCount;
            tmpLogInfo.strTestItmeTestHistory += "\r\nFail_Count = " + tmpFailCount;
            tmpLogInfo.strTestItmeTestHistory += "\r\n";

            // Slot 0 holds the header and slots 1..testCount hold one line per run, so fail
            // numbers index runs directly; for example, 3 runs with a failure on run 2 give
            // [header, "1"+pass text, "2 = <description>", "3"+pass text].
            String[] tmpDialogStr = new String[tmpTestItem.getTestCount() + 1];
            // Zero runs counts as a failed overall result, records "0" in mFailCount and leaves
            // only slot 0 to fill.
            if (tmpTestItem.getTestCount() == 0 ) {
                mFailCount.add("0");
                mFinalTestResult = false;
            } else {
                for (int i = 1; i < tmpDialogStr.length; ++i) {
                    tmpDialogStr[i] = i + getString(R.string.TestResult_Dialog_pass);
                }
            }
            if (tmpTestItem.getFailInfoList().isEmpty() == false) {
                Iterator<OBJ_TEST_ITEM.FailInfo> itorFailInfo = tmpTestItem.getFailInfoList().iterator();
                while (itorFailInfo.hasNext()) {
                    String tmpStr = "";
                    OBJ_TEST_ITEM.FailInfo tmpFailInfo = itorFailInfo.next();

                    tmpStr = tmpStr + tmpFailInfo.getFailNumber();
                    tmpStr = tmpStr + " = ";
                    // Each FailInfo's description index selects its text from the item's
                    // description list.
                    tmpStr = tmpStr + tmpTestItem.getFailDescriptionList().get(tmpFailInfo.getFailDescriptionIndex());

                    tmpDialogStr[tmpFailInfo.getFailNumber()] = tmpStr;
                }

                mFailCount.add(String.valueOf(tmpFailCount));
                mFinalTestResult = false;
            }

            String tmpStr = getString(R.string.TestResult_pass) + tmpPassCount + getString(R.string.TestResult_fail) + tmpFailCount;
            tmpDialogStr[0] = tmpTestItem.getName() + "\n" + tmpStr + "\n-------------------------\n";

            String tmpResult = tmpTestItem.getTestResult()? "0" : "1";
            // The display status is "0" for passed and "1" for failed, and the row height scales
            // from 75 px at a height of 640, so 1920 gives round(1920*75/640)=225.
            items.add(new TestItem(tmpTestItem.getName(),
                    this.getString(mActivity.getResources().getIdentifier("TestItem_" + tmpTestItem.getName(), "string", mActivity.getPackageName())),
                    COMMON_FUNC.getImageID(mActivity, tmpTestItem.getName(), "testitem_icon"),
                    TestItemDesActivity.class,
                    tmpResult, Math.round((screenHeight * 75 / 640.0F)),
                    tmpPassCount,
                    tmpFailCount
            ));

            // Every enabled item, passed or failed, adds its name, error code and pass/fail counts
            // here.
            this.mFailItems.add(tmpTestItem.getName() + "(" + tmpTestItem.getErrorCode() + ")" + "\n" + tmpStr);
            tmpStr = "";

            // Slot 0 goes only into the dialog text, while slots 1 and up also go into the file
            // history as "Test_<line>".
            for (int i = 0; i < tmpDialogStr.length; ++i) {
                if (i > 0) {
                    tmpLogInfo.strTestItmeTestHistory += "Test_" + tmpDialogStr[i] + "\r\n";
                }
                tmpStr = tmpStr + tmpDialogStr[i] + "\n";
            }
            this.mFailRunSequence.add(tmpStr);
        }
        // end of while (iterator.hasNext())

        // Write Pass/ Fail Test Item
        if (tmpLogInfo.strPassTestItemList == "") {
            // An empty name list is written as NULL.
            strLogHeader += "Pass_TestItem = NULL" + "\r\n";
        } else {
            strLogHeader += "Pass_TestItem = " + tmpLogInfo.strPassTestItemList + "\r\n";
        }
        if (tmpLogInfo.strFailTestItemList == "") {
            strLogHeader += "Fail_TestItem = NULL" + "\r\n";
        } else {
            strLogHeader += "Fail_TestItem = " + tmpLogInfo.strFailTestItemList + "\r\n";
        }

        // DATASET_SMMI Test Result---->write to file
        try {
            // The file is rebuilt on each call: the overwrite writes the header, then the history
            // is appended after it.
            File tmpLogFile = new File("/data/data/" + mActivity.getPackageName() + "/files/" + "SMMI_TestSummary.txt");
            if (tmpLogFile.exists() == false) {
                tmpLogFile.createNewFile();
            }
            restrictToOwner(tmpLogFile);
            TXT_HANDLER.write_overwrite(tmpLogFile, strLogHeader);
            TXT_HANDLER.write_append(tmpLogFile, tmpLogInfo.strTestItmeTestHistory);
        } catch (Exception e) {
            Log.e(this.getString(R.string.app_name), e.toString());
        }

        return items;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // In test-all mode the "testallBack" broadcast makes TestAllActivity finish; otherwise
            // the single-test flow receives "testResultBack".
            if (this.isTestAll) {
                Intent intent = new Intent("TESTALL_BROADCAST");
                Bundle bundle = new Bundle();
                bundle.putString("strStatus", "testallBack");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtras(bundle);
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent("SINGLETEST_BROADCAST");
                Bundle bundle = new Bundle();
                bundle.putString("strStatus", "testResultBack");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtras(bundle);
                sendBroadcast(intent);
            }

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key broadcasts only in test-all mode; a single-test result screen just
            // finishes here, unlike with the home button.
            if (this.isTestAll) {
                Intent intent = new Intent("TESTALL_BROADCAST");
                Bundle bundle = new Bundle();
                bundle.putString("strStatus", "testallBack");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtras(bundle);
                sendBroadcast(intent);
            }

            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Makes up to 5 attempts: a null ID sleeps 500 ms before the next try, and an exception uses
     * up a try without sleeping; if no ID is found, the TestResult_Unknown string is returned.
     */
    private String getDeviceID()
    {
        TelephonyManager _TelMgr;
        _TelMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        String _strID=null;
        int _iRetryCount=5;
        while(_iRetryCount>0)
        {
            try
            {
                _strID=_TelMgr.getDeviceId();
                if(_strID==null)
                {
                    Thread.sleep(500);
                    --_iRetryCount;
                }
                else
                    break;
            }
            catch(Exception e)
            {
                Log.e(this.getString(R.string.app_name), e.toString());
                --_iRetryCount;
            }
        }

        if(_strID==null)
            _strID=this.getString(R.string.TestResult_Unknown);

        return _strID;
    }

    /**
     * The calls with ownerOnly=false clear each bit for everyone, then the calls with
     * ownerOnly=true restore read and write for the owner alone, and execute stays off.
     */
    private static void restrictToOwner(File file) {
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setExecutable(false, false);
        file.setReadable(true, true);
        file.setWritable(true, true);
    }

    /**
     * Collects three text blocks during one writeToSummaryFile call, where an empty string means
     * nothing has been added yet.
     */
    private class MyLogInfo {
        public String strPassTestItemList = "";                         //PASS
        public String strFailTestItemList = "";                         //FAIL
        public String strTestItmeTestHistory = "";                      //Test history
    }
}
