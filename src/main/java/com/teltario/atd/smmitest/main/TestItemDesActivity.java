/*
 * Shows one diagnostic test item, starts its test screen, records the result that comes back by
 * broadcast, and reports to the screen that launched it. Intent extras pick the item by index from
 * DATASET_SMMI's shared list and map, and choose the mode: test-all, single test, or result review
 * when an isTestResult key is present. A start goes through doRunTestItem, which maps the item
 * name to a shared test activity class. The result broadcast reaches mTestInfoReceiver, and
 * setItemTestResult updates the shared item and rewrites the result file through logMessage. The
 * screen then either sends "next" or "done" to the test-all run, or redraws the result in place.
 * The receiver is registered in onCreate and unregistered in onDestroy, and the Back key and the
 * home button report back the same way.
 */
package com.teltario.atd.smmitest.main;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.common.DIALOG_HANDLER;
import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.OBJ_TEST_ITEM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test-all behaviour applies only when isTestAll is true and no isTestResult key was passed. In
 * every other case the screen reports back with SINGLETEST_BROADCAST, or with TESTRESULT_BROADCAST
 * when the key is present.
 */
public class TestItemDesActivity extends Activity {

    /**
     * Position of this item in DATASET_SMMI.getTestItemList(). It selects the item, the footer
     * neighbours and the page text, and is sent back in every broadcast except testallBack.
     */
    private int indexOfTestItem;
    /**
     * Display size taken from DATASET_SMMI. Sizes below scale from a 360 by 640 baseline, so a
     * 16-unit margin becomes 32 px on a 720 by 1280 screen.
     */
    private int screenHeight, screenWidth;
    private boolean isTestAll;
    private String testItem;
    /**
     * Only the value "1" lets test-all mode start the test directly from onCreate, with no
     * description screen built.
     */
    private String strAutoTest;
    private LinearLayout lyResult;
    private ImageView imgResult;
    private TextView txtResult;
    private Button btnTestAgain;
    /**
     * Set right after registration so that onDestroy unregisters only a receiver that was really
     * registered.
     */
    private boolean mRegisterReceiverFlag = false;
    /**
     * "0" means pass, any other non-empty value means fail, and an empty string means not yet
     * tested. It is sent back unchanged when the user leaves the screen.
     */
    private String strResult;
    /**
     * Only the presence of the key matters; its value is never read.
     */
    private boolean isTestResult;
    /**
     * Decides whether the receiver reports "done" or "next" to the test-all run. It must be set in
     * onCreate before any test can return a result.
     */
    private boolean isFinalItem = false;
    /**
     * Lets the anonymous listeners and the receiver reach the activity, where this would refer to
     * the inner object.
     */
    private TestItemDesActivity mActivity;
    
    //For Runtime Permission
    OBJ_TEST_ITEM tmpTestItemforStartByOthers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_item_des);

        ActionBar actionBar = getActionBar();
        // Home taps arrive in onOptionsItemSelected as android.R.id.home and are handled like
        // Back.
        actionBar.setHomeButtonEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.gray16)));

        strResult = "";
        screenHeight = DATASET_SMMI.getScreen_Display_Height();
        screenWidth = DATASET_SMMI.getScreen_Display_Width();

        imgResult = (ImageView) findViewById(R.id.imgResult);
        txtResult = (TextView) findViewById(R.id.txtResult);
        btnTestAgain = (Button) findViewById(R.id.btnTestAgain);
        lyResult = (LinearLayout) findViewById(R.id.lyResult);
        RelativeLayout rlFooter = (RelativeLayout) findViewById(R.id.footer);
        Button btnPrevious = (Button) findViewById(R.id.btnPrevious);
        Button btnNext = (Button) findViewById(R.id.btnNext);
        TextView txtDes = (TextView) findViewById(R.id.txtDescription);

        // The launcher must supply these extras. strResult must not be null, because equals is
        // called on it later. index must lie inside the test item list, or the lookup below
        // throws.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        isTestAll = bundle.getBoolean("isTestAll");
        strResult = bundle.getString("strResult");
        testItem = bundle.getString("TestItem");
        indexOfTestItem = bundle.getInt("index");
        OBJ_TEST_ITEM tmpObjTestItem;
        // True even if the extra holds false, since only containsKey is checked.
        isTestResult = bundle.containsKey("isTestResult");

        System.out.println(testItem + "D_Create");

        Map<String, OBJ_TEST_ITEM> tmpTestItemMap = DATASET_SMMI.getTestItemMap();
        List<String> tmpTestItemList = DATASET_SMMI.getTestItemList();

        // The list gives the item's name and the map gives the item. A name missing from the map
        // yields null, and getAutoTest below would then throw.
        tmpObjTestItem = tmpTestItemMap.get(tmpTestItemList.get(indexOfTestItem));
        mActivity = this;

        // Registered before any test can start, so the result broadcast cannot arrive unheard.
        // From API 33, RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.mTestInfoReceiver, new IntentFilter(getString(R.string.broadcast_TestInfo)),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.mTestInfoReceiver, new IntentFilter(getString(R.string.broadcast_TestInfo)));
        }
        mRegisterReceiverFlag = true;

        strAutoTest = tmpObjTestItem.getAutoTest();

        // The auto-run path skips the title, orientation, description and footer setup. It
        // therefore computes isFinalItem itself: with 5 items and index 4, the flag is true and
        // the receiver later reports "done".
        if (isTestAll && strAutoTest.equals("1") && !isTestResult) {
            isFinalItem = indexOfTestItem == tmpTestItemList.size() - 1;
            doRunTestItem(tmpObjTestItem);
        } else {

            mActivity.setRequestedOrientation(DATASET_SMMI.getScreen_Orientation());
            // Titles, images, descriptions and result texts are found by name: "TestItem_<name>",
            // "TestItem_Des_<name>", "PASSDialog_<name>" and "FAILDialog_<name>". getIdentifier
            // returns 0 for a missing name, and getString(0) throws, so every item needs these
            // resources.
            mActivity.setTitle(
                    getString(getResources().getIdentifier("TestItem_" + testItem, "string", getPackageName())));

            ImageView imgTestItem = (ImageView) findViewById(R.id.imgTestitem);
            imgTestItem.setImageResource(COMMON_FUNC.getImageID(mActivity, testItem, "testitem_img"));
            String[] arrDes = getResources()
                    .getStringArray(getResources().getIdentifier("TestItem_Des_" + testItem, "array", getPackageName()));

            String allDes = "";

            // Joins the lines with "\n" between them and none at the end, so {"a", "b"} becomes
            // "a\nb".
            for (int i = 0; i < arrDes.length; i++) {
                allDes += arrDes[i];
                if (i != arrDes.length - 1) {
                    allDes += "\n";
                }
            }

            txtDes.setText(allDes);
            // The int product is divided by a float and rounded. A 1280 px tall screen gives 1280
            // * 15 / 640 = 30 px text.
            txtDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(screenHeight * 15 / 640f));
            txtDes.setPadding(Math.round(screenWidth * 16 / 360f), Math.round(screenHeight * 16 / 640f),
                    Math.round(screenWidth * 16 / 360f), Math.round(screenHeight * 16 / 640f));
            imgResult.setPadding(0, 0, 0, Math.round(screenHeight * 8 / 640f));
            txtResult.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(screenHeight * 16 / 640f));

            // Built fresh here, but attached only at the end, once the footer branch has chosen
            // where the button is anchored.
            RelativeLayout.LayoutParams params_btnTestAgain = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params_btnTestAgain.setMargins(Math.round(screenWidth * 16 / 360f), Math.round(screenHeight * 16 / 640f),
                    Math.round(screenWidth * 16 / 360f), Math.round(screenHeight * 16 / 640f));
            params_btnTestAgain.height = Math.round(screenHeight * 40 / 640f);
            btnTestAgain.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(screenHeight * 16 / 640f));

            // With no result yet, the result area stays invisible but keeps its space, and the
            // button reads as a start button.
            if (strResult.equals("")) {
                lyResult.setVisibility(View.INVISIBLE);
                btnTestAgain.setText(getString(R.string.layout_start));
            } else {
                lyResult.setVisibility(View.VISIBLE);
                btnTestAgain.setText(getString(R.string.Test_TestAgain));
                // Only the exact string "0" is a pass. A value such as "3" takes the fail branch
                // with the FAILDialog text.
                if (strResult.equals("0")) {
                    imgResult.setImageResource(R.drawable.asus_diagnostic_ic_pass);
                    txtResult.setText(getString(getResources().getIdentifier("PASSDialog_" + testItem, "string",
                            getPackageName())));
                    // The battery item gets the battery info appended on both pass and fail.
                    if (testItem.equals("Battery_Test")) {
                        txtResult.append("\n" + COMMON_FUNC.getBatteryInfo());
                    }
                    txtResult.setTextColor(getResources().getColor(R.color.c77c40a));

                } else {
                    imgResult.setImageResource(R.drawable.asus_diagnostic_ic_fail);
                    txtResult.setText(getString(getResources().getIdentifier("FAILDialog_" + testItem, "string",
                            getPackageName())));
                    if (testItem.equals("Battery_Test")) {
                        txtResult.append("\n" + COMMON_FUNC.getBatteryInfo());
                    }
                    txtResult.setTextColor(getResources().getColor(R.color.cff1147));

                }

            }

            // The footer only labels the neighbouring items. Its buttons are made unclickable, so
            // the user moves between items only through test results.
            if (isTestAll && !isTestResult) {
                rlFooter.setVisibility(View.VISIBLE);

                TextView txtPage = (TextView) findViewById(R.id.txtPage);
                ImageView imgPrevious = (ImageView) findViewById(R.id.previous);
                ImageView imgNext = (ImageView) findViewById(R.id.next);
                rlFooter.getLayoutParams().height = Math.round(screenHeight * 48 / 640f);
                rlFooter.setPadding(0, 0, 0, Math.round(screenHeight * 8 / 640f));
                txtPage.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(screenHeight * 18 / 640f));
                btnPrevious.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(screenHeight * 18 / 640f));
                btnNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(screenHeight * 18 / 640f));
                btnPrevious.setClickable(false);
                btnNext.setClickable(false);

                // In test-all mode the test button sits above the footer; otherwise it is aligned
                // to the bottom of the parent.
                params_btnTestAgain.addRule(RelativeLayout.ABOVE, R.id.footer);

                // Evaluated left to right as an int sum first: index 2 of 5 gives 2 + 1 = 3, then
                // "3/5".
                txtPage.setText(indexOfTestItem + 1 + "/" + tmpTestItemList.size());

                if (indexOfTestItem > 0 && indexOfTestItem < tmpTestItemList.size() - 1) {

                    btnPrevious.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                    imgPrevious.setVisibility(View.VISIBLE);
                    imgNext.setVisibility(View.VISIBLE);

                    isFinalItem = false;

                    // setText receives the resource id of the neighbour's title string, and
                    // TextView resolves that id to the text.
                    btnPrevious.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem - 1),
                            "string", getPackageName()));
                    btnNext.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem + 1), "string",
                            getPackageName()));

                } else if (indexOfTestItem == 0) {

                    // The first item has no previous neighbour, so only the next side is shown. The
                    // only item of a list is also the last, and its next side reads as done.
                    btnPrevious.setVisibility(View.INVISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                    imgPrevious.setVisibility(View.INVISIBLE);
                    imgNext.setVisibility(View.VISIBLE);

                    // Index 0 of a one-item list gives true here; index 0 of three items gives
                    // false, and the next label names item 1.
                    isFinalItem = tmpTestItemList.size() == 1;

                    if (isFinalItem)
                        btnNext.setText(getString(R.string.TestAll_DONE));
                    else
                        btnNext.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem + 1), "string",
                                getPackageName()));

                } else if (indexOfTestItem == tmpTestItemList.size() - 1) {

                    btnPrevious.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                    imgPrevious.setVisibility(View.VISIBLE);
                    imgNext.setVisibility(View.VISIBLE);

                    // The last item of a list longer than one shows its predecessor on the left
                    // and DONE on the right.
                    isFinalItem = true;

                    btnPrevious.setText(getResources().getIdentifier("TestItem_" + tmpTestItemList.get(indexOfTestItem - 1),
                            "string", getPackageName()));
                    btnNext.setText(getString(R.string.TestAll_DONE));

                } else {
                    isFinalItem = false;
                    return;
                }

                // Both labels get the same bound of 112/640 of the screen height, which is 224 px
                // on a 1280 px screen.
                COMMON_FUNC.adjustStringSize(btnPrevious, Math.round(screenHeight * 112 / 640f));
                COMMON_FUNC.adjustStringSize(btnNext, Math.round(screenHeight * 112 / 640f));

            } else {

                rlFooter.setVisibility(View.INVISIBLE);
                
                params_btnTestAgain.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            // Must follow the footer branch, since that branch adds the anchor rule to these
            // params.
            btnTestAgain.setLayoutParams(params_btnTestAgain);

            // The button both starts and repeats the test; the click always goes through the
            // permission check on API 23 and above.
            btnTestAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Kept in a field because onRequestPermissionsResult receives only the
                        // request code, not the item to run.
                        tmpTestItemforStartByOthers = tmpObjTestItem;
                        requestMultiplePermissions(tmpObjTestItem);

                    } else {
                        // Below API 23, permissions are granted at install, so the test starts at
                        // once.
                        doRunTestItem(tmpObjTestItem);
                    }

                }
            });
        }
    }

    // For Runtime Permission
    private static final int MULTI_PERMISSION_REQ = 123456;

    /**
     * Asks only for those of CAMERA, RECORD_AUDIO and READ_PHONE_STATE not yet granted, whatever
     * the item needs. If only CAMERA is granted, the other two are requested. If all are granted,
     * the item runs straight away with no dialog.
     */
    private void requestMultiplePermissions(OBJ_TEST_ITEM tmpObjTestItem) {
        int has_CAMERA_Permission = checkSelfPermission(Manifest.permission.CAMERA);
        int has_RECORD_AUDIO_Permission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        int has_READ_PHONE_STATE_Permission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

        List<String> permissions = new ArrayList<String>();
        if (has_CAMERA_Permission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (has_RECORD_AUDIO_Permission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (has_READ_PHONE_STATE_Permission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!permissions.isEmpty()) {
            String[] params = permissions.toArray(new String[permissions.size()]);
            // The answer arrives asynchronously in onRequestPermissionsResult, which runs
            // tmpTestItemforStartByOthers.
            requestPermissions(params, MULTI_PERMISSION_REQ);
        } else {

            doRunTestItem(tmpObjTestItem);

        }

    }


    /**
     * Any single denial shows a dialog and the test is not started. isGRANTED can only turn false
     * inside the MULTI_PERMISSION_REQ case; otherwise the stored item is run.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {

        boolean isGRANTED = true;
        switch (requestCode) {
            case MULTI_PERMISSION_REQ:
                // Walks permissions and grantResults by the same index, since the framework
                // returns them as parallel arrays.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("Permissions", "Permission Granted: " + permissions[i]);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        isGRANTED = false;
                        Log.d("Permissions", "Permission Denied: " + permissions[i]);
                    }
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        if (!isGRANTED) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.PermissionDialog_Title));
            builder.setMessage(getString(R.string.PermissionDialog_Message));
            // Rejecting only closes the dialog; the test can be tried again from the button.
            builder.setNeutralButton(getString(R.string.PermissionDialog_Reject),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
            builder.setPositiveButton(getString(R.string.PermissionDialog_Setting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Intent intent = new Intent();
                            intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Opens the system app details page for the package named here, where
                            // permissions can be granted by hand. The test is not started on this
                            // path, so the user taps the button again on return.
                            Uri uri = Uri.fromParts("package", "com.teltario.atd.smmitest", null);
                            intent.setData(uri);
                            startActivity(intent);

                        }
                    });
            builder.show();

        } else {
            doRunTestItem(tmpTestItemforStartByOthers);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the exit animation, in line with the FLAG_ACTIVITY_NO_ANIMATION used on this
        // screen's intents.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test_item_des, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                System.out.println("back");
                // In a test-all run, leaving needs confirmation. The dialog cannot be cancelled,
                // so one of its two buttons must be chosen.
                if (isTestAll && !isTestResult) {
                    Log.d(getString(R.string.app_name), "back showExitAlertDialog");
                    new AlertDialog.Builder(this).setTitle(getString(R.string.TestAll_NotFinished))
                            .setMessage(getString(R.string.TestAll_NotFinished_Des)).setCancelable(false)
                            .setPositiveButton(getString(R.string.layout_continue),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The positive button ends the whole run. It sends
                                            // testallBack with no index or result, then closes
                                            // this screen.
                                            Log.d(getString(R.string.app_name), "Break Test All");
                                            Intent intent = new Intent("TESTALL_BROADCAST");
                                            Bundle bundle = new Bundle();
                                            bundle.putString("strStatus", "testallBack");
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            intent.putExtras(bundle);
                                            sendBroadcast(intent);
                                            finish();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The negative button only logs. The dialog closes and the
                                    // current item stays open.
                                    Log.e(getString(R.string.app_name), "Test All Continue");

                                }
                            }).show();
                } else {
                    // The broadcast action depends on isTestResult, so the screen that launched
                    // this one gets the index, the current strResult and the singleReturn status.
                    Intent intent;
                    if (isTestResult) {
                        intent = new Intent("TESTRESULT_BROADCAST");
                    } else {
                        intent = new Intent("SINGLETEST_BROADCAST");
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", indexOfTestItem);
                    bundle.putString("strResult", strResult);
                    bundle.putString("strStatus", "singleReturn");
                    System.out.println("Des strResult=" + strResult);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtras(bundle);
                    sendBroadcast(intent);
                    finish();
                }
                // Consumes the tap so the framework does not handle home a second time.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fires when a test screen broadcasts the broadcast_TestInfo action. It parses the intent,
     * records the result, then either reports to the test-all run or redraws the result here.
     */
    private BroadcastReceiver mTestInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                OBJ_TEST_INFO tmpObjTestInfo = COMMON_FUNC.parseIntent2TestInfo(mActivity, intent);
                setItemTestResult(tmpObjTestInfo);

                // In a test-all run each item reports once and this screen closes, so the run can
                // open the next item or finish on "done".
                if (isTestAll && !isTestResult) {

                    Intent intentBack = new Intent("TESTALL_BROADCAST");
                    Bundle bundleBack = new Bundle();
                    bundleBack.putInt("index", indexOfTestItem);
                    bundleBack.putString("strResult", strResult);
                    if (isFinalItem) {
                        bundleBack.putString("strStatus", "done");
                    } else {
                        bundleBack.putString("strStatus", "next");
                    }

                    intentBack.putExtras(bundleBack);
                    sendBroadcast(intentBack);
                    finish();

                } else {

                    // Rebuilt here because this path is never test-all mode: the button goes back
                    // to the bottom alignment with the same scaled margins and height as in
                    // onCreate.
                    RelativeLayout.LayoutParams params_btnTestAgain = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params_btnTestAgain.setMargins(Math.round(screenWidth * 16 / 360f),
                            Math.round(screenHeight * 16 / 640f), Math.round(screenWidth * 16 / 360f),
                            Math.round(screenHeight * 16 / 640f));
                    params_btnTestAgain.height = Math.round(screenHeight * 40 / 640f);

                    // Read straight from the broadcast, so the display follows the result even
                    // when setItemTestResult found no matching item.
                    strResult = tmpObjTestInfo.getResult();

                    lyResult.setVisibility(View.VISIBLE);
                    if (strResult.equals("0")) {
                        imgResult.setImageResource(R.drawable.asus_diagnostic_ic_pass);
                        txtResult.setText(getString(getResources().getIdentifier("PASSDialog_" + testItem, "string",
                                mActivity.getPackageName())));
                        if (testItem.equals("Battery_Test")) {
                            txtResult.append("\n" + COMMON_FUNC.getBatteryInfo());
                        }
                        txtResult.setTextColor(getResources().getColor(R.color.c77c40a));
                        btnTestAgain.setText(getString(R.string.Test_TestAgain));

                    } else {
                        imgResult.setImageResource(R.drawable.asus_diagnostic_ic_fail);
                        txtResult.setText(getString(getResources().getIdentifier("FAILDialog_" + testItem, "string",
                                mActivity.getPackageName())));

                        if (testItem.equals("Battery_Test")) {
                            txtResult.append("\n" + COMMON_FUNC.getBatteryInfo());
                        }
                        txtResult.setTextColor(getResources().getColor(R.color.cff1147));
                        btnTestAgain.setText(getString(R.string.Test_TestAgain));
                    }
                    params_btnTestAgain.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    btnTestAgain.setLayoutParams(params_btnTestAgain);
                }

            } catch (Exception e) {
                Log.e(getString(R.string.app_name), e.toString());
                e.printStackTrace();
                DIALOG_HANDLER.ErrorDialog(mActivity, getString(R.string.term_error), e.toString());
            }

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back follows the same rules as the home button in onOptionsItemSelected.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isTestAll && !isTestResult) {
                Log.d(getString(R.string.app_name), "KEYCODE_BACK showExitAlertDialog");
                new AlertDialog.Builder(this).setTitle(getString(R.string.TestAll_NotFinished))
                        .setMessage(getString(R.string.TestAll_NotFinished_Des)).setCancelable(false)
                        .setPositiveButton(getString(R.string.layout_continue), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.d(getString(R.string.app_name), "Break Test All");
                                Intent intent = new Intent("TESTALL_BROADCAST");
                                Bundle bundle = new Bundle();
                                bundle.putString("strStatus", "testallBack");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtras(bundle);
                                sendBroadcast(intent);
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.layout_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                Log.e(getString(R.string.app_name), "Test All Continue");

                            }
                        }).show();
            } else {

                Intent intent;
                if (isTestResult) {
                    intent = new Intent("TESTRESULT_BROADCAST");
                } else {
                    intent = new Intent("SINGLETEST_BROADCAST");
                }
                Bundle bundle = new Bundle();
                bundle.putInt("index", indexOfTestItem);
                bundle.putString("strResult", strResult);
                bundle.putString("strStatus", "singleReturn");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtras(bundle);
                sendBroadcast(intent);
                finish();

            }

            // Back is always consumed, so the default finish never runs; the screen closes only
            // through the finish calls above.
            return true;
        }

        // Keys other than Back get the framework's default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        System.out.println(testItem + "D_Destory");
        super.onDestroy();

        // Guarded by the flag so that unregisterReceiver is never called for a receiver that was
        // not registered.
        if (true == mRegisterReceiverFlag) {
            unregisterReceiver(mTestInfoReceiver);
        }

    }

    /**
     * Rewrites the whole result file with the new error code and description. Lines are
     * "name,code,description" and end in "\r\n". Every line that starts with the name and a comma
     * is rewritten, except lines containing "Initialize". When no line matches, one is appended. A
     * missing file throws FileNotFoundException, which is caught below, so nothing is written.
     */
    public void logMessage(String testItemName, String errCode, String Discrip) throws Exception {

        // The whole file is built up in memory first, because the same file is read and then
        // overwritten.
        String result = "";
        boolean btested = false;

        try {

            File file = new File("/data/data/com.teltario.atd.smmitest/files/SMMI_TestResult.txt");

            BufferedReader reader = new BufferedReader(new FileReader(file));

            String line;
            while ((line = reader.readLine()) != null) {
                // Only the item's own lines match: "Touch_Test" does not match a "Pad_Touch_Test" line.
                if (line.startsWith(testItemName + ",") && (!line.contains("Initialize"))) {
                    // The first comma separates the name from the old code and description, which
                    // are dropped. With errCode "5" and Discrip "Timeout", "Touch_Test,0,Pass"
                    // becomes "Touch_Test,5,Timeout".
                    int commaIndex = line.indexOf(",");

                    result += line.substring(0, commaIndex + 1);
                    result += errCode + "," + Discrip;
                    btested = true;

                } else {
                    result += line;
                }

                // readLine strips the line ends, so every line written back ends in "\r\n",
                // whatever it ended with before.
                result += "\r\n";
            }

            reader.close();

            if (btested == false) {
                result += testItemName + "," + errCode + "," + Discrip;
                result += "\r\n";
            }
            // FileWriter opened without append truncates the file, so result replaces all the old
            // content.
            FileWriter writer = new FileWriter("/data/data/com.teltario.atd.smmitest/files/SMMI_TestResult.txt");
            writer.write(result);
            writer.close();

        } catch (IOException ioe) {
            System.err.println("I/O Error - " + ioe);
        }

    }

    /**
     * Several item names share one test activity class. The original name travels as an extra, so
     * the shared class can tell which variant to run.
     */
    private void doRunTestItem(OBJ_TEST_ITEM tmpTestItem) {

        Intent tmpIntent = new Intent();
        Bundle tmpBundle = new Bundle();
        String strClassName = tmpTestItem.getName();

        try {

            // Storage items all map to one class: "SDcard_Test" and "eMMC_Test" both start
            // Storage_Test.
            if (strClassName.equals("Flash_Test") || strClassName.equals("SDcard_Test") || strClassName
                    .equals("eMMC_Test") || strClassName.equals("PAD_USB_Test") || strClassName.equals("Dock_USB1_Test")
                    || strClassName.equals("Dock_USB2_Test") || strClassName.equals("Dock_SD_Test")) {
                strClassName = "Storage_Test";
            } else if (strClassName.equals("MainCamCapture_Test") || strClassName.equals(
                    "VGACamCapture_Test") || strClassName.equals("PAD_FCamCapture_Test")) {
                strClassName = "CameraCapture_Test";
            } else if (strClassName.equals("Speaker_Test") || strClassName.equals("Receiver_Test") || strClassName
                    .equals("Receiver1_Test") || strClassName.equals("Receiver2_Test") || strClassName.equals(
                    "Headset_Test") || strClassName.equals("CarMountSpeaker_Test") || strClassName.equals(
                    "Dock_Headset_Test") || strClassName.equals("Pad_Speaker_Test")) {
                strClassName = "AudioPlay_Test";
            } else if (strClassName.equals("BoardMic_Test") || strClassName.equals("BoardMic2_Test") || strClassName
                    .equals("BoardMic_Test_CMD") || strClassName.equals("BoardMic2_Test_CMD") || strClassName.equals(
                    "HeadsetMic_Test")) {
                strClassName = "AudioMic_Test";
            } else if (strClassName.equals("SIMcard_Test") || strClassName.equals("SIMcard_Test2") || strClassName
                    .equals("SIMcard_Test_CMD") || strClassName.equals("SIMcard_Test2_CMD") || strClassName.equals(
                    "SIM_IMSI_Test_CMD") || strClassName.equals("SIM_IMSI_Test2_CMD") || strClassName.equals(
                    "ModemBus_Test")) {
                strClassName = "Telephony_Test";
            } else if (strClassName.equals("USBCharger_Test") || strClassName.equals("CarMountCharger_Test")
                    || strClassName.equals("DockCharging_Test") || strClassName.equals("Wireless_Charger_Test")) {
                strClassName = "Charger_Test";
            } else if (strClassName.equals("Dock_ChargeLED_Test") || strClassName.equals("Dock_HallSensor_Test") || strClassName
                    .equals("Dock_TouchPad_Test") || (strClassName.equals("CameraFlash_Test") && DATASET_SMMI.getModelName()
                    .contains("TF201")) || (strClassName.contains("LED_Test")) || strClassName.equals("Dock_TouchPad_Test2")
                    || strClassName.equals("Flash_LED_Test") || strClassName.equals("LED_Orange_Test") || strClassName.equals(
                    "LED_Green_Test")) {
                strClassName = "OPCheck_Test";
            } else if (strClassName.equals("Pad_Touch_Test") || strClassName.equals("Stylus_Touch_Test")) {
                strClassName = "Touch_Test";
            } else if (strClassName.equals("NFC_ReaderMode_Test") || strClassName.equals("NFC_CardMode_Test") || strClassName
                    .equals("NFC_TagReader_Test")) {
                strClassName = "NFC_Test";
            } else if (strClassName.equals("PadFone_Battery")) {
                strClassName = "Battery_Test";
            } else if (strClassName.equals("Pad_Keypad_Test")) {
                strClassName = "Keypad_Test";
            } else if (strClassName.equals("Pad_MultiTouch_Test")) {
                strClassName = "MultiTouch_Test";
            } else if (strClassName.equals("Pad_Display_Test")) {
                strClassName = "Display_Test";
            } else if (strClassName.equals("PAD_LightSensor_Test")) {
                strClassName = "LightSensor_Test";
            } else if (strClassName.equals("PadFone_Proximity")) {
                strClassName = "Proximity_Test";
            } else if (strClassName.startsWith("CMD_")) {
                strClassName = "CMD_Test";
            } else if (strClassName.startsWith("OTG_")) {
                strClassName = "OTG_Test";
            } else if (strClassName.equals("CameraFlash_Test") || strClassName.equals("CameraFlash_Front_Test")) {
                strClassName = "CameraFlash_Test";
            } else if (strClassName.equals("FingerPrint_Test")) {
                strClassName = "FingerPrint_Test";
            }

            // A name matched by no branch is used unchanged as the class name. "Receiver1_Test"
            // resolves to the package name followed by ".testfunction.AudioPlay_Test".
            tmpIntent.setClassName(mActivity.getPackageName(),
                    mActivity.getPackageName() + ".testfunction." + strClassName);
            // The test screen gets the unmapped item name, the item's parameter string and the
            // test-all flag.
            tmpBundle.putString(
                    getString(R.string.intent_extra_TestItem),
                    tmpTestItem.getName());
            tmpBundle.putString(getString(R.string.intent_extra_Input), tmpTestItem.getParam());
            tmpBundle.putBoolean("isTestAll", isTestAll);
            tmpIntent.putExtras(tmpBundle);
            tmpIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(tmpIntent);

            // Reached only if startActivity did not throw. A missing class raises
            // ActivityNotFoundException, and the dialog then names the mapped class.
            DATASET_SMMI.setRunningTestItem(tmpTestItem);

        } catch (Exception e) {
            Log.e(getString(R.string.app_name), e.toString());
            DIALOG_HANDLER.ErrorDialog(mActivity, getString(R.string.term_error),
                    getString(R.string.term_no_test_item) + ": " + strClassName);
        }

    }

    /**
     * Looks the item up by the name in the broadcast, not by this screen's index. An unknown name
     * records nothing: no count, no file line.
     */
    private void setItemTestResult(OBJ_TEST_INFO tmpObjTestInfo) {
        try {
            OBJ_TEST_ITEM tmpObjTestItem = DATASET_SMMI.getTestItemMap().get(tmpObjTestInfo.getTestItem());
            if (tmpObjTestItem != null) {
                DATASET_SMMI.setRunningTestItem(tmpObjTestItem);
                strResult = tmpObjTestInfo.getResult();
                String errCode, description;
                // The count rises before the fail info is stored, so a failure on the third run is
                // filed under 3.
                tmpObjTestItem.setTestCount(tmpObjTestItem.getTestCount() + 1);
                if (strResult.equals("0")) {
                    tmpObjTestItem.setTestResult(true);
                    // A pass is logged as "0" and "Pass". A fail logs the item's configured error
                    // code with the description from the broadcast.
                    errCode = "0";
                    description = "Pass";
                } else {
                    tmpObjTestItem.setTestResult(false);
                    errCode = tmpObjTestItem.getErrorCode();
                    description = tmpObjTestInfo.getDescription();
                    tmpObjTestItem.addFailInfoToList(tmpObjTestItem.getTestCount(), tmpObjTestInfo.getDescription());
                }

                logMessage(tmpObjTestItem.getName(), errCode, description);

            }
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), e.toString());
            e.printStackTrace();
            DIALOG_HANDLER.ErrorDialog(mActivity, getString(R.string.term_error), e.toString());
        }
    }
}
