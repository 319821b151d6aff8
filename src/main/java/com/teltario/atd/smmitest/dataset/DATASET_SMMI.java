/*
 * Keeps the whole test session in static fields shared by every caller: settings, test items, SKU,
 * config path, result file, and screen and keyboard data. checkDATASET_SMMI is the entry point. It
 * picks a config file and derives the SKU from the launch intent and device probes. It then keeps
 * the loaded data when a model name is set and the log file exists; otherwise it calls
 * resetDATASET_SMMI to parse the settings and config XML again. initDATASET_SMMI empties the
 * collections, the protected add methods fill them, and generateTestItemList numbers the enabled
 * items.
 */
package com.teltario.atd.smmitest.dataset;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.teltario.atd.common.COMMON_FUNC;
import com.teltario.atd.common.DIALOG_HANDLER;
import com.teltario.atd.obj.OBJ_KEYPAD_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.xmlhandler.XML_MODEL_CONFIG_HANDLER;
import com.teltario.atd.smmitest.xmlhandler.XML_SMMI_SETTINGS_HANDLER;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DATASET_SMMI extends OBJ_TEST_ITEM{
    /**
     * Fallback config names, used when no file named after the model exists. The phone or tablet
     * choice comes from the ro.build.characteristics check.
     */
    private static final String phoneXml = "[phone]-config.xml";
    private static final String tabletXml = "[tablet]-config.xml";

    // Build system data
    private static String ModelName;
    private static String SKU;

    // Test item data
    private static Map<String, String> SettingsMap;
    private static Map<String, OBJ_TEST_ITEM> TestItemMap;
    private static List<String> TestItemList;
    /**
     * Number of enabled items. It is set only by generateTestItemList and zeroed by
     * initDATASET_SMMI.
     */
    private static int TestItemCount=0;
    private static int TestCycleCount=0;
    private static OBJ_TEST_ITEM RunningTestItem;
    private static File SMMI_TestResult_File;
    private static String SMMI_Config_File;

    // Keyboard Testing data
    private static OBJ_KEYBOARD_INFO KeyboardInfo;
    private static int Screen_Orientation;//1:Portrait; 2:Landscape
    private static int Screen_Display_Height;
    private static int Screen_Display_Width;

    private static OBJ_KEYPAD_INFO KeypadInfo;
    /**
     * Session flags that initDATASET_SMMI does not reset. They change only through their setters,
     * except that a successful resetDATASET_SMMI clears mAllTestItemFinish.
     */
    private static boolean HasEnterSafeMode=false;
    private static boolean FirstCreate = true;
    private static boolean mAllTestItemFinish=false;

    /**
     * Returns false when the settings-file check fails or when resetDATASET_SMMI fails. In the
     * first case no dialog is shown; reset failures show their own dialogs.
     */
    public static boolean checkDATASET_SMMI(Activity activity) throws Exception {

        boolean bResult = true;
        Log.d(activity.getString(R.string.app_name), " Is first create=" + FirstCreate);
        // Runs only while FirstCreate is true, and only setFirstCreate changes that. A failed
        // delete is logged and the method carries on.
        if(FirstCreate) {
            // Newlines are stripped from Build.MODEL, so a model "X1" maps to "[X1]-config.xml".
            // The same expression is rebuilt at each use below.
            String strFileName = "[" + Build.MODEL.replace("\n", "") + "]-config.xml";
            String tmpFilePath = activity.getString(R.string.directory_path) + strFileName;
            File file = new File(tmpFilePath);
            Log.d(activity.getString(R.string.app_name), tmpFilePath);
            if (file.exists()) {
                if (file.delete()) {
                    Log.d(activity.getString(R.string.app_name), file.getName() + " is deleted!");
                } else {
                    Log.d(activity.getString(R.string.app_name), "Delete operation is failed.");
                }
            }
        }
        // check config exist or not
        if(!COMMON_FUNC.checkPrivateFileExist(activity, activity.getString(R.string.settings_file_name))){
            // Every later step is guarded by bResult, so a failed settings check ends the call
            // with false.
            bResult = false;
        }

        // check if there is a config for this model or not
        if(bResult){
            // A config named after the model wins; otherwise the phone or tablet fallback path is
            // stored as the config file.
            if(!COMMON_FUNC.checkPrivateFileExist(activity, "[" + Build.MODEL.replace("\n", "") + "]-config.xml")){
                // phone or tablet ??
                boolean bPhone = COMMON_FUNC.checkCmdOutput("getprop ro.build.characteristics", "default");
                String xmlfilename = phoneXml;
                if(!bPhone)
                    xmlfilename = tabletXml;
                // The result of this check is not used; the fallback path is stored whether or not
                // the check passes.
                COMMON_FUNC.checkPrivateFileExist(activity, xmlfilename);
                setSMMI_Config_File(activity.getString(R.string.directory_path) + xmlfilename);
            }else {
                setSMMI_Config_File(activity.getString(R.string.directory_path) + "[" + Build.MODEL.replace("\n", "") + "]-config.xml");
            }
        }

        if(bResult){
            // The SKU starts from the intent extra, or "UK" when it is absent. Each model block
            // below may overwrite it, and they run in order, so the last match wins. For example,
            // a P021 whose carrier is wifi-only becomes "ZC", but a bonded "DK01" device then
            // turns it into "DK01".
            String tmpSku = activity.getIntent().getStringExtra(activity.getString(R.string.intent_extra_Sku));
            if(tmpSku==null){
                tmpSku = "UK";
            }

            // PadFone: SKU depends on whether the pad is connected

            if(Build.MODEL.replace("\n", "").equalsIgnoreCase("ASUS_T00T")
                    ||Build.MODEL.replace("\n", "").equalsIgnoreCase("ASUS PadFone X mini")) {
                // A pad state of "1" selects the pad SKU for the matching model; any other output
                // keeps the earlier SKU.
                String sResult = COMMON_FUNC.getSystemOutput("cat /sys/class/switch/pfs_pad_ec/state").replace("\n", "");
                Log.d(activity.getString(R.string.app_name), "cat /sys/class/switch/pfs_pad_ec/state return " + sResult);
                if(sResult.equalsIgnoreCase("1")){
                    if(Build.MODEL.replace("\n", "").equalsIgnoreCase("ASUS_T00T")){
                        tmpSku = "P74L";
                    }
                    else if(Build.MODEL.replace("\n","").equalsIgnoreCase("ASUS PadFone X mini")){
                        tmpSku = "P73L";
                    }
                    else if (Build.MODEL.replace("\n", "").equalsIgnoreCase("PadFone Infinity") || Build.MODEL.replace("\n", "").equalsIgnoreCase("PadFone T004")) {
                        tmpSku = "P05";
                    }

                }
            }

            // P022: SKU depends on the device name
            if(Build.MODEL.replace("\n","").equalsIgnoreCase("P022")) {
                // Read from Build.DEVICE rather than a shell call; only "P022_1" changes the SKU.
                String deviceName = Build.DEVICE.replace("\n", "");
                Log.d(activity.getString(R.string.app_name), "getprop ro.product.device return:" + deviceName);
                if (deviceName.equalsIgnoreCase("P022_1")) {
                    tmpSku = "SKU3";
                }
            }

            // SIM type (single or dual)
            if(Build.MODEL.replace("\n","").equalsIgnoreCase("ASUS_T00I")
                    ||Build.MODEL.replace("\n","").equalsIgnoreCase("K00Z")
                    ||Build.MODEL.replace("\n","").equalsIgnoreCase("K012")
                    ||Build.MODEL.replace("\n","").equalsIgnoreCase("ASUS_T00Q")
                    ||Build.MODEL.replace("\n","").equalsIgnoreCase("K019")
                    ||Build.MODEL.replace("\n","").equalsIgnoreCase("K016")
                    ||Build.MODEL.replace("\n","").equalsIgnoreCase("P01Y")) {
                // Only an output of exactly "2", after the newline is stripped, switches the SKU
                // to "dualSIM".
                String sResult = COMMON_FUNC.getSystemOutput("getprop ro.system.simtype").replace("\n","");
                Log.d(activity.getString(R.string.app_name),"getprop ro.system.simtype return " + sResult);
                if (sResult.equalsIgnoreCase("2"))
                {
                    tmpSku = "dualSIM";
                }
            }

            // T00N with pad connected: SKU P93L
            if(Build.MODEL.replace("\n","").equalsIgnoreCase("ASUS_T00N")) {
                String sResult = COMMON_FUNC.getSystemOutput("cat /sys/class/switch/pfs_pad_ec/state").replace("\n", "");
                Log.d(activity.getString(R.string.app_name), "cat /sys/class/switch/pfs_pad_ec/state" + sResult);
                if (sResult.equalsIgnoreCase("1") && Build.MODEL.replace("\n","").equalsIgnoreCase("ASUS_T00N")) {
                    tmpSku = "P93L";
                }
            }

            // P008 with device P008_1: SKU Z581KL
            if(Build.MODEL.replace("\n","").equalsIgnoreCase("P008")) {
                String sResult = COMMON_FUNC.getSystemOutput("getprop ro.product.device").replace("\n","");
                Log.d(activity.getString(R.string.app_name),"getprop ro.product.device" + sResult);
                if (sResult.equalsIgnoreCase("P008_1") && Build.MODEL.replace("\n","").equalsIgnoreCase("P008")) {
                    tmpSku = "Z581KL";
                }
            }

            // P021 wifi-only carrier: SKU ZC
            if(Build.MODEL.replace("\n","").equalsIgnoreCase("P021")) {
                String sResult = COMMON_FUNC.getSystemOutput("getprop ro.carrier").replace("\n","");
                Log.d(activity.getString(R.string.app_name),"getprop ro.carrier return " + sResult);
                if (sResult.equalsIgnoreCase("wifi-only")) {
                    tmpSku = "ZC";
                }
            }

            // SKU by paired bluetooth dock
            if(Build.MODEL.replace("\n", "").equalsIgnoreCase("P01T_1")
                    ||Build.MODEL.replace("\n", "").equalsIgnoreCase("P021")
                    ||Build.MODEL.replace("\n", "").equalsIgnoreCase("P023")
                    ||Build.MODEL.replace("\n", "").equalsIgnoreCase("P00C")){

                // getDefaultAdapter returns null on a device without Bluetooth, which leaves the
                // SKU unchanged. Devices with a null name are skipped and names are trimmed. The
                // loop stops at the first bonded device matching either name, so the set's
                // iteration order decides between two matches.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) {
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice device: pairedDevices) {
                            if (device.getName() == null) continue;
                            if (device.getName().trim().equals("DA01-KB"))
                            {
                                tmpSku = "DA01";
                                break;
                            }else if(device.getName().trim().equals("DK01"))
                            {
                                tmpSku = "DK01";
                                break;
                            }
                        }
                    }
                }

            }

            Log.d(activity.getString(R.string.app_name), "Sku=" + tmpSku);

            // ModelName is set only by initDATASET_SMMI, which also creates SettingsMap, so this
            // null check keeps getLogPath from reading a null map. When the data is kept, the SKU
            // computed above is only logged, never stored.
            if (getModelName() != null && new File(getLogPath()).exists()) {
                // test result log exists, don't reset data.
                bResult = true;
                Log.d(activity.getString(R.string.app_name), "SMMI_TestResult.txt exists!!");
            } else {
                Log.d(activity.getString(R.string.app_name), "resetDATASET_SMMI");
                bResult = resetDATASET_SMMI(activity, tmpSku);
            }
        }
        return bResult;
    }

    /**
     * Parses the settings file first and the config file only after it succeeds. At the first
     * missing or unparseable file it logs, shows an error dialog and returns false. Both files are
     * read from the app's /data/data/<package>/files/ directory.
     */
    public static boolean resetDATASET_SMMI(Activity activity, String sku) throws Exception {
        boolean bResult = true;
        // Read smmi_settings.xml for all settings.
        String path_smmi_settings = "/data/data/" + activity.getString(R.string.smmitest_package_name) + "/files/" + activity.getString(R.string.settings_file_name);
        File file_smmi_settings = new File(path_smmi_settings);
        if(!file_smmi_settings.exists()){
            bResult = false;
            Log.e(activity.getString(R.string.app_name), "Cannot find " + path_smmi_settings);
            DIALOG_HANDLER.ErrorDialog(activity,
                    activity.getString(R.string.term_error),
                    activity.getString(R.string.term_cannot_find) + path_smmi_settings);
        }else{
            XML_SMMI_SETTINGS_HANDLER tmpXml_SS_Handler = new XML_SMMI_SETTINGS_HANDLER();
            bResult = tmpXml_SS_Handler.myParser(file_smmi_settings, sku);
            if(!bResult){
                Log.e(activity.getString(R.string.app_name), "Parse " + path_smmi_settings + " Fail!!");
                DIALOG_HANDLER.ErrorDialog(activity,
                        activity.getString(R.string.term_error),
                        activity.getString(R.string.term_parse) + path_smmi_settings + activity.getString(R.string.term_fail));
            }
        }

        // Read [modelname]-config.xml
        if(bResult){
            String path_script;
            // Chooses between the model config and the phone/tablet fallback by the same rule as
            // checkDATASET_SMMI, but builds the model file name from getModelName().
            if(COMMON_FUNC.checkPrivateFileExist(activity, "[" + Build.MODEL.replace("\n","") + "]-config.xml")){
                path_script = "/data/data/" + activity.getString(R.string.smmitest_package_name) + "/files/" + "[" + getModelName() + "]-config.xml";
            }else {
                boolean bPhone = COMMON_FUNC.checkCmdOutput("getprop ro.build.characteristics", "default");
                String xmlfilename = phoneXml;
                if(!bPhone)
                    xmlfilename = tabletXml;
                path_script = "/data/data/" + activity.getString(R.string.smmitest_package_name) + "/files/" + xmlfilename;
            }
            File file_script = new File(path_script);
            if(!file_script.exists()){
                bResult = false;
                Log.e(activity.getString(R.string.app_name), "Cannot find " + path_script);
                DIALOG_HANDLER.ErrorDialog(activity,
                        activity.getString(R.string.term_error),
                        activity.getString(R.string.term_cannot_find) + path_script);
            }else{
                XML_MODEL_CONFIG_HANDLER tmpXml_MC_Handler = new XML_MODEL_CONFIG_HANDLER();
                bResult = tmpXml_MC_Handler.ParseScript(file_script);
                if(!bResult){
                    Log.e(activity.getString(R.string.app_name), "Parse " + path_script + " Fail!!");
                    DIALOG_HANDLER.ErrorDialog(activity,
                            activity.getString(R.string.term_error),
                            activity.getString(R.string.term_parse) + path_script + activity.getString(R.string.term_fail));
                }
                else {// keypad settings are optional, a parse failure is only logged
                    // Runs only after ParseScript succeeded on the same file. A failure is logged
                    // but leaves bResult true.
                    if(!tmpXml_MC_Handler.ParseKeypad(file_script)){
                        Log.e(activity.getString(R.string.app_name), "Parse " + path_script + " Fail!!");
                    }
                    // Cleared only after the config parsed, so a failed reload leaves the flag as
                    // it was.
                    mAllTestItemFinish = false;
                }
            }
        }
        return bResult;
    }

    /**
     * Deletes the old result file, reloads the data with the current SKU, and creates a new empty
     * file. It then sets mode 644 on the LogPath setting, writes the initial log and sets mode 755
     * on the files directory. Any exception, including a null result file, skips the remaining
     * steps and is shown in an error dialog.
     */
    public static void resetTestResult(Activity mActivity) {
        // Clear test result and write initial log.
        try{
            if(getSMMI_TestResult_File().exists())
                getSMMI_TestResult_File().delete();
            resetDATASET_SMMI(mActivity, getSKU());
            Log.d(mActivity.getString(R.string.app_name), "Create New File for Test Result!!");
            getSMMI_TestResult_File().createNewFile();
            COMMON_FUNC.getSystemOutput("chmod 644 " + DATASET_SMMI.getLogPath());
            COMMON_FUNC.doInitLog(mActivity);
            COMMON_FUNC.getSystemOutput("chmod 755 /data/data/com.teltario.atd.smmitest/files/");
        } catch(Exception e){
            Log.e(mActivity.getString(R.string.app_name), e.toString());
            e.printStackTrace();
            DIALOG_HANDLER.ErrorDialog(mActivity,
                    mActivity.getString(R.string.term_error),
                    e.toString());
        }
    }

    // Load initial DATASET
    protected static void initDATASET_SMMI(String sku){
        ModelName = Build.MODEL.replace("\n", "");
        SKU = sku;
        SettingsMap = new LinkedHashMap<String, String>();
        TestItemMap = new LinkedHashMap<String, OBJ_TEST_ITEM>();
        TestItemList = new ArrayList<String>();
        TestItemCount = 0;
        TestCycleCount = 0;
        RunningTestItem = null;
        SMMI_TestResult_File = null;
        SMMI_Config_File = null;
        KeyboardInfo = null;
        Screen_Orientation = Configuration.ORIENTATION_PORTRAIT;
    }

    // Modelname
    public static String getModelName() {
        return ModelName;
    }

    // SKU
    public static String getSKU() {
        return SKU;
    }
    public static void setSKU(String strSKU){SKU = strSKU;}

    // SettingsMap
    protected static void addNewSettingToMap(String key, String value) {
        SettingsMap.put(key, value);
    }
    public static Map<String, String> getSettingMap() {
        return SettingsMap;
    }
    /**
     * These getters need initDATASET_SMMI and a settings parse first, since a null map throws. A
     * missing or non-numeric value makes Integer.valueOf throw NumberFormatException. A missing
     * flag key makes equals throw NullPointerException, and flags are true only for the exact
     * string "1".
     */
    public static int getRunCount(){
        return Integer.valueOf(SettingsMap.get("RunCount"));
    }
    public static int getDelaySec(){
        return Integer.valueOf(SettingsMap.get("DelaySec"));
    }
    public static boolean getStopIfFail(){
        return SettingsMap.get("StopIfFail").equals("1");
    }
    public static boolean getErrorCodeEnable(){
        return SettingsMap.get("ErrorCodeEnable").equals("1");
    }
    public static boolean getMenuEnable(){
        return SettingsMap.get("MenuEnable").equals("1");
    }
    public static String getLogPath(){
        return SettingsMap.get("LogPath");
    }
    public static boolean getAutorun(){
        return SettingsMap.get("AutoRun").equals("1");
    }
    public static boolean isL1L2(){
        return SettingsMap.get("IsL1L2").equals("1");
    }

    // TestItemMap
    protected static void addTestItemToMap(OBJ_TEST_ITEM tmpTestItem) {
        // Keyed by the item's "Name" info. The first item with a given name is kept and later
        // duplicates are ignored; LinkedHashMap keeps insertion order for generateTestItemList.
        if(TestItemMap.get(tmpTestItem.getTestItemInfoMap().get("Name"))==null)
            TestItemMap.put(tmpTestItem.getTestItemInfoMap().get("Name"), tmpTestItem);
    }
    public static Map<String, OBJ_TEST_ITEM> getTestItemMap() {
        return TestItemMap;
    }

    protected static void addTestItemInfo(OBJ_TEST_ITEM oti, String key, String value){
        oti.addNewTestItemInfoToMap(key, value);
    }
    public static int getTestItemCount() {
        return TestItemCount;
    }
    /**
     * Walks the items in insertion order and numbers only those whose getDisable() is "0": buttons
     * get 1, 2, … and text ids add 10000. For example, A(0), B(1), C(0) gives A button 1/text
     * 10001 and C button 2/text 10002, with list [A, C] and count 2. It appends without clearing,
     * so it relies on the fresh list made by initDATASET_SMMI.
     */
    protected static void generateTestItemList(){
        Iterator<OBJ_TEST_ITEM> iterator = TestItemMap.values().iterator();
        int index=0;
        while(iterator.hasNext()){
            OBJ_TEST_ITEM tmpItem = iterator.next();
            if(tmpItem.getDisable().equals("0")){
                index++;
                tmpItem.setButtonID(index);
                tmpItem.setTextID(tmpItem.getButtonID()+10000);
                TestItemList.add(tmpItem.getName());
            }
        }
        RunningTestItem = null;
        TestItemCount = TestItemList.size();
    }
    public static List<String> getTestItemList(){
        return TestItemList;
    }
    public static void setTestCycleCount(int iTCC) {
        TestCycleCount = iTCC;
    }
    public static int getTestCycleCount(){
        return TestCycleCount;
    }
    public static void setRunningTestItem(OBJ_TEST_ITEM oti){
        RunningTestItem = oti;
    }
    public static OBJ_TEST_ITEM getRunningTestItem(){
        return RunningTestItem;
    }


    // SMMI_TestResult file
    protected static void setSMMI_TestResult_File(File file){
        SMMI_TestResult_File = file;
    }
    public static File getSMMI_TestResult_File(){
        return SMMI_TestResult_File;
    }

    // Config file
    protected static void setSMMI_Config_File(String file){
        SMMI_Config_File = file;
    }
    public static String getSMMI_Config_File(){
        return SMMI_Config_File;
    }

    //Screen Orientation
    public static void setScreen_Orientation(int Flag){ Screen_Orientation = Flag; }
    public static int getScreen_Orientation(){return Screen_Orientation;}
    public static void setScreen_Display_Height(int h){ Screen_Display_Height = h; }
    public static int getScreen_Display_Height(){return Screen_Display_Height;}
    public static void setScreen_Display_Width(int w){ Screen_Display_Width = w; }
    public static int getScreen_Display_Width(){return Screen_Display_Width;}


    // Keyboard Testing Info
    public static void setKeyboardInfo(OBJ_KEYBOARD_INFO kb){ KeyboardInfo = kb; }
    public static OBJ_KEYBOARD_INFO getKeyboardInfo(){return KeyboardInfo;}
    public static void setKeypadInfo(OBJ_KEYPAD_INFO kp){ KeypadInfo = kp; }
    public static OBJ_KEYPAD_INFO getKeypadInfo(){return KeypadInfo;}

    public static boolean isHasEnterSafeMode() {return HasEnterSafeMode;}
    public static void setHasEnterSafeMode(boolean hasEnterSafeMode) {HasEnterSafeMode = hasEnterSafeMode;}

    /**
     * FirstCreate starts true and controls the config delete at the start of checkDATASET_SMMI.
     */
    public static boolean isFirstCreate() {return FirstCreate;}
    public static void setFirstCreate(boolean firstCreate) {FirstCreate = firstCreate;}

    public static boolean ismAllTestItemFinish() {return mAllTestItemFinish;}
    public static void setmAllTestItemFinish(boolean mAllTestItemFinish) {DATASET_SMMI.mAllTestItemFinish = mAllTestItemFinish;}
}
