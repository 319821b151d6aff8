/*
 * Static helpers shared by the test screens: they move test data between Intent extras and
 * OBJ_TEST_INFO, stage config files into the private directory from the emmc path or the APK
 * assets, run shell commands and getprop queries, measure text and screen bars, sample CPU load
 * from /proc/stat and summarize test item maps. Config staging runs checkPrivateFileExist, which
 * first calls checkSDcardFileExist, which in turn uses copyfile and getSystemOutput for mkdir and
 * chmod. doInitLog and getTestResultForUpload read the item map held by DATASET_SMMI, so it must
 * be loaded before they run. Every method is static and the class keeps no state of its own.
 */
package com.teltario.atd.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.teltario.atd.obj.OBJ_TEST_INFO;
import com.teltario.atd.smmitest.R;
import com.teltario.atd.smmitest.dataset.DATASET_SMMI;
import com.teltario.atd.smmitest.dataset.OBJ_TEST_ITEM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class COMMON_FUNC {

    /**
     * @brief           Parse intent to TestInfo object.
     * @param context                  Context
     * @param intentBundle              Intent
     * @return objTestInfo
     */
public static OBJ_TEST_INFO parseIntent2TestInfo(Context context,Intent intentBundle){
	// Every field comes from getStringExtra, so a missing extra leaves that field null. An input
	// of "0" means "use the item's configured parameter", so the Input extra must be present. It
	// stays "0" while TestItem is no key of DATASET_SMMI's test item map, as when the dataset
	// failed to load.
	OBJ_TEST_INFO tmpObjTestInfo=new OBJ_TEST_INFO();
	// Each extra key is a string resource, so setTestInfo2Intent must use the same resources for a
	// round trip to keep every field.
	tmpObjTestInfo.setTestItem(intentBundle.getStringExtra(context.getString(R.string.intent_extra_TestItem)));
	tmpObjTestInfo.setInput(intentBundle.getStringExtra(context.getString(R.string.intent_extra_Input)));
	tmpObjTestInfo.setOutput(intentBundle.getStringExtra(context.getString(R.string.intent_extra_Output)));
	tmpObjTestInfo.setResult(intentBundle.getStringExtra(context.getString(R.string.intent_extra_Result)));
	tmpObjTestInfo.setDescription(intentBundle.getStringExtra(context.getString(R.string.intent_extra_Description)));
	tmpObjTestInfo.setSku(intentBundle.getStringExtra(context.getString(R.string.intent_extra_Sku)));
	// Logged once with the raw extras and again after the default substitution, so the two lines
	// show whether Input was replaced.
	Log.d(context.getString(R.string.app_name),"testitem="+tmpObjTestInfo.getTestItem()+",input="+tmpObjTestInfo.getInput()+
			",output="+tmpObjTestInfo.getOutput()+",result="+tmpObjTestInfo.getResult()+
			",description="+tmpObjTestInfo.getDescription()+",sku="+tmpObjTestInfo.getSku());
	//Modify "0" to default value
	if(tmpObjTestInfo.getInput().equals("0") && DATASET_SMMI.getTestItemMap() != null
			&& DATASET_SMMI.getTestItemMap().containsKey(tmpObjTestInfo.getTestItem()))
		tmpObjTestInfo.setInput(DATASET_SMMI.getTestItemMap().get(tmpObjTestInfo.getTestItem()).getParam());
	Log.d(context.getString(R.string.app_name),"testitem="+tmpObjTestInfo.getTestItem()+",input="+tmpObjTestInfo.getInput()+
			",output="+tmpObjTestInfo.getOutput()+",result="+tmpObjTestInfo.getResult()+
			",description="+tmpObjTestInfo.getDescription()+",sku="+tmpObjTestInfo.getSku());
	return tmpObjTestInfo;
	}

	/**
	 * @brief           Set TestInfo to intent.
	 * @param context                  Context
	 * @param objTestInfo              OBJ_TEST_INFO
	 * @return Intent
	 */
public static Intent setTestInfo2Intent(Context context,OBJ_TEST_INFO objTestInfo){

	Intent tmpIntent = new Intent();
	tmpIntent.putExtra(context.getString(R.string.intent_extra_TestItem),objTestInfo.getTestItem());
	tmpIntent.putExtra(context.getString(R.string.intent_extra_Input),objTestInfo.getInput());
	tmpIntent.putExtra(context.getString(R.string.intent_extra_Output),objTestInfo.getOutput());
	tmpIntent.putExtra(context.getString(R.string.intent_extra_Result),objTestInfo.getResult());
	tmpIntent.putExtra(context.getString(R.string.intent_extra_Description),objTestInfo.getDescription());
	tmpIntent.putExtra(context.getString(R.string.intent_extra_Sku),objTestInfo.getSku());
	// The action lets receivers filter on broadcast_TestInfo; fields that are null in objTestInfo
	// are still put as null extras, so parseIntent2TestInfo reads them back as null.
	tmpIntent.setAction(context.getString(R.string.broadcast_TestInfo));
	Log.d(context.getString(R.string.app_name),"testitem="+objTestInfo.getTestItem()+",input="+objTestInfo.getInput()+
			",output="+objTestInfo.getOutput()+",result="+objTestInfo.getResult()+
			",description="+objTestInfo.getDescription()+",sku="+objTestInfo.getSku());
	return tmpIntent;
}

	/**
	 * @brief           check if the config file exists in the emmc path,
	 *                  if yes move it to the private directory and change the file mode
	 * @param context                  Context.
	 * @param strFileName              file name
	 * @return boolean
	 */
public static boolean checkSDcardFileExist(Context context, String strFileName){

    	//check file copy from sdcard
    	String filePath_s = context.getString(R.string.emmc_path)+strFileName;
    	String filePath_d = context.getString(R.string.directory_path)+strFileName;
    	File file_s=new File(filePath_s);
    	boolean ret = false;
    	// Staging order is mkdir, copy, chmod, then delete the source. A file found on the emmc
    	// path is always moved and overwrites any private copy; a failed copy keeps the source.
    	if(true == file_s.exists()){
    		File file_d=new File(filePath_d);

    		// mkdir runs through getSystemOutput, which reads only standard output, so its error
    		// text, as for an existing directory, is never seen and its result is ignored.
    		getSystemOutput("mkdir "+context.getString(R.string.directory_path));
    		if(!copyfile(file_s, file_d)) return false;
    		// Mode 644 lets only the owner write the copied file while anyone may read it.
    		getSystemOutput("chmod 644 "+context.getString(R.string.directory_path)+strFileName);
    		file_s.delete();
    		ret = true;
    	}
    	return ret;
    }

/**
 * @brief           check if the config file exists in the private directory,
 *                  if not copy it from the assets and change the file mode
 * @param context                  Context.
 * @param strFileName              file name
 * @return boolean
 */
public static boolean checkPrivateFileExist(Context context, String strFileName){
    	//check file copy from sdcard
    	checkSDcardFileExist(context, strFileName);

    	// The return value of checkSDcardFileExist is ignored: a file found on the emmc path has
    	// already replaced the private copy, so it takes precedence over the asset.
    	String tmpFilePath=context.getString(R.string.directory_path) + strFileName;

    	File file=new File(tmpFilePath);
    	Log.d(context.getString(R.string.app_name), tmpFilePath);
		// The asset is copied only when no private file exists, so a staged or earlier copied file
		// is never overwritten here.
		if(!file.exists()){
			Log.d(context.getString(R.string.app_name), "copy file to" + context.getString(R.string.directory_path));
			try{
				InputStream is = context.getAssets().open(strFileName);
				// The buffer is sized from available() and filled by a single read, so the whole
				// asset is expected to arrive in one call.
				int size = is.available();
				byte[] buffer = new byte[size];

				is.read(buffer);
				// openFileOutput writes into the app's own files directory while the checks use
				// directory_path; the final exists() is true only when both name the same
				// directory.
				FileOutputStream fos = context.openFileOutput(strFileName, Context.MODE_PRIVATE);
				fos.write(buffer);

				fos.close();
				is.close();

				getSystemOutput("chmod 644 "+tmpFilePath);
			}catch(Exception e){
				Log.d(context.getString(R.string.app_name), e.toString());
				// Any failure, such as the asset being absent, returns false with no retry.
				return false;
			}
		}
    	return file.exists();
    }

	/**
	 * @brief           exec shell command.
	 * @param cmd                  command to run
	 * @return String
	 */
public static String execShellCmd(String cmd) {
		// Stays "-1" when exec or waitFor throws, so callers can tell a failed launch from a real
		// exit code.
		String status = "-1";
        try {
            Runtime rt = Runtime.getRuntime();
            // Running through sh -c lets cmd use pipes, redirection and quoting, unlike
            // getSystemOutput, which splits cmd on whitespace.
            Process proc = rt.exec(new String[] { "/system/bin/sh", "-c", cmd });

            int exitVal = proc.waitFor();
            status = String.valueOf(exitVal);
            // Each call waits a further 800 ms after the process has exited before destroying it.
            Thread.sleep(800);
            proc.destroy();
            System.out.println("Process exitValue: " + exitVal);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return status;
    }


	/**
	 * @brief           get cmd result.
	 * @param cmd                  command to run
	 * @return String
	 */
public static String getSystemOutput(String cmd) {
		// Returns "" when nothing is printed or exec fails, and the text read so far if reading
		// throws.
		String str = "";

        try {
            Runtime rt = Runtime.getRuntime();
            // Runtime.exec(String) splits cmd on whitespace and starts it without a shell, so
            // pipes or redirects in cmd are passed as plain arguments.
            Process proc = rt.exec(cmd);

            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;

            // Only standard output is read; each line gets a trailing "\n", so a one-line result
            // is "value\n" and callers strip it with replace.
            while ((line = br.readLine()) != null) {
                str += line;
                str += "\n";
            }

			// The exit code is only printed and does not change the returned text.
			int exitVal = proc.waitFor();
            System.out.println("Process exitValue: " + exitVal);

        } catch (Throwable t) {
            t.printStackTrace();
        }
		return str;
	}

	/**
	 * Runs cmd as an argument array with stderr merged into stdout and returns the text decoded as
	 * ASCII, or "Error: " plus the exception message.
	 */
	public static String runTest(String[] cmd)
	{
		String result;

	    ProcessBuilder pb = new ProcessBuilder(cmd);
	    pb.redirectErrorStream(true);
	    try {
	        Process process = pb.start();
	        // The process is waited on before its output is read, and only the bytes that
	        // available() reports at that point are taken.
	        process.waitFor();
			InputStream i = process.getInputStream();
		    byte[] b = new byte[i.available()];
		    i.read(b);
		    result = new String(b, "ASCII");
	    } catch (IOException e) {
	        e.printStackTrace();
	        result = "Error: " + e.getMessage();
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	        result = "Error: " + e.getMessage();
	    }
	    return result;
	}

	/**
	 * @brief           copy a file.
	 * @param file_s                  source file
	 * @param file_d                  destination file
	 * @return boolean
	 */
public static boolean copyfile(File file_s,File file_d){
     // Creates or truncates file_d and copies file_s in 1024-byte chunks; any exception, such as a
     // missing source, is logged and gives false.
     try {
	      InputStream in = new FileInputStream(file_s);

	      OutputStream out = new FileOutputStream(file_d);

	      byte [] buf = new byte[1024];
	      int len;
	      // read returns -1 at end of file, which ends the loop.
	      while((len = in.read(buf))>0){
	          out.write(buf, 0, len);
	      }
	      in.close();
	      out.close();
    	  return true;
     }catch (Exception ex){
    	 	Log.d("COMMON_FUNC", ex.getMessage() + " in the specified directory.");
    	 	return false;
   	}
	  }

	/**
	 * @brief           check if the command's output contains some string.
	 * @param cmdStr                  command to run
	 * @param passStr                  string to check
	 * @return boolean
	 */
public static boolean checkCmdOutput(String cmdStr, String passStr){
		Log.d("CMD_TEST","cmdStr is " + cmdStr);
		// Runs cmdStr without a shell and returns true at the first stdout line containing passStr
		// as a substring, so "OK" matches "STATUS OK"; false if no line matches or exec fails.
		boolean ret = false;
		try {
				Runtime rt = Runtime.getRuntime();
		        Process proc = rt.exec(cmdStr);
		        String line = null;
		        InputStream is = proc.getInputStream();
		        InputStreamReader isr = new InputStreamReader(is);
		        BufferedReader br = new BufferedReader(isr);
		        while ((line=br.readLine()) != null) {
		        	Log.d("CMD_TEST",line);
		        	if (line.contains(passStr)) {
		        		ret = true;
		        		break;
		        	}
		        }
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ret;
	}
	/**
	 * @brief           shorten the text of a button with "..." until it fits.
	 * @param btnAdj                  button object
	 * @param maxSize         max size can hold for the button
	 */
	public static Button adjustStringSize(Button btnAdj, int maxSize)
	{
		// count starts at 2, so the first try drops the last two characters before "..." and each
		// loop drops one more: "Bluetooth" becomes "Bluetoo...", then "Blueto...", until the width
		// is at most maxSize.
		int count=2;
	    String strContent = btnAdj.getText().toString();
	    Paint textPaint = btnAdj.getPaint();
	    // Widths come from the button's own Paint, so they are pixels at its current text size and
	    // typeface.
	    float width = textPaint.measureText(strContent);

	    if (width<=maxSize)
	    	return btnAdj;
	    else
	    {
	    	while (width > maxSize)
	    	{
	    		btnAdj.setText(strContent.substring(0, strContent.length()-count)+"...");
	    		textPaint = btnAdj.getPaint();
	    		width = textPaint.measureText(strContent.substring(0, strContent.length()-count)+"...");
	    		count=count+1;
		    }
	    	return btnAdj;
	    }
	}
	/**
	 * Returns the live child when pos is on screen; otherwise the adapter builds a new view with
	 * nothing to reuse, and that view is not attached to the list.
	 */
	public static View getViewByPosition(int pos, ListView listView) {
	    final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition )
	        return listView.getAdapter().getView(pos, null, listView);
	    else {
	        // With first visible position 10 and 5 children the visible range is 10 to 14, and pos
	        // 12 maps to child index 2.
	        final int childIndex = pos - firstListItemPosition;
	        return listView.getChildAt(childIndex);
	    }
	}

	/**
	 * Gives the pixel width of the inked glyph bounds of str in the default typeface at text size
	 * size, which can be narrower than the advance width measureText reports.
	 */
	public static int calStringWidth(String str,int size){
		Paint paint = new Paint();
		Rect bounds = new Rect();
			 paint.setTypeface(Typeface.DEFAULT);//your preferred fontstyle
			 paint.setTextSize(size);//your preferred size
			 paint.getTextBounds(str, 0, str.length(), bounds);
			 int width = bounds.width();
		return width;

	}
	/**
	 * Same measurement as calStringWidth but returns the bounds height, which depends on the
	 * glyphs, so "a" and "g" differ at the same size.
	 */
	public static int calStringHeight(String str,int size){
		Paint paint = new Paint();
		Rect bounds = new Rect();
			 paint.setTypeface(Typeface.DEFAULT);//your preferred fontstyle
			 paint.setTextSize(size);//your preferred size
			 paint.getTextBounds(str, 0, str.length(), bounds);
			 int height = bounds.height();
		return height;
	}
	/**
	 * @brief           get drawable resource id of a test item.
	 * @param context					current context
	 * @param name                 name of the test item
	 * @param type				testitem_icon/testitem_img
	 * @return int
	 */

	public static int getImageID(Context context,String name,String type)
	{
		// Names with these prefixes share one resource name, so "SIM2_Test" uses "SIMcard_Test";
		// other names are used as given. Mouse_Test is matched anywhere in the name, not only at
		// the start.
		String objName = name;
		if(objName.startsWith("Receiver"))
			objName = "Receiver_Test";
		else if(objName.startsWith("SIM"))
			objName = "SIMcard_Test";
		else if(objName.contains("Mouse_Test"))
			objName = "Mouse_Test";
		else if(objName.startsWith("BoardMic"))
			objName = "BoardMic_Test";
		else if(objName.startsWith("CameraFlash"))
			objName = "CameraFlash_Test";
		else if(objName.startsWith("FingerPrint"))
			objName = "fingerprint_test";
		// Stays 0 for a type other than the two cases, and getIdentifier also gives 0 when no
		// drawable has the lower-cased name.
		int Res_Id = 0;
		switch (type){
			case "testitem_icon": Res_Id = context.getResources().getIdentifier("asus_diagnostic_ic_" + objName.toLowerCase(), "drawable", context.getPackageName());
						break;
			case "testitem_img": Res_Id = context.getResources().getIdentifier("asus_diagnostic_img_" + objName.toLowerCase(), "drawable", context.getPackageName());
						break;
		}
		return Res_Id;
	}

	public static int getActionBarHeight(Context context){
		TypedValue tv = new TypedValue();
		int actionbarheight=0;
		// resolveAttribute returns false when the theme defines no actionBarSize, leaving the
		// height 0; otherwise the dimension is converted to pixels with the display metrics.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
		    actionbarheight = TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics());
		}
		return actionbarheight;
	}

	public static int getStatusBarHeight(Context context) {
         int statusbarheight = 0;
		// status_bar_height is looked up among the platform's dimen resources; an id of 0 means it
		// is absent and the height stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusbarheight = context.getResources().getDimensionPixelSize(resourceId);
		}
		return statusbarheight;
	}

	/**
	 * Check if the device has an active network
	 *
	 * @param context
	 * @return return true if there is an active network,
	 *         otherwise false
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the presence of an active network is tested; its connected state is not read.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null;
	}

	public static String getUserCountry(Context context) {
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The SIM's two-letter ISO code is preferred; the network code is tried only when that
			// is missing or not two letters and the phone type is not CDMA.
			final String simCountry = tm.getSimCountryIso();
			System.out.println("phone type="+tm.getPhoneType());
			System.out.println("phone simCountry="+simCountry);
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
				// Locale.US keeps upper-casing independent of the device locale, so "tw" always
				// becomes "TW".
				return simCountry.toUpperCase(Locale.US);
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
				String networkCountry = tm.getNetworkCountryIso();
				System.out.println("phone networkCountry="+tm.getNetworkCountryIso());
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					return networkCountry.toUpperCase(Locale.US);
				}
			}
		}
		catch (Exception e) { 
			e.printStackTrace();
			Log.e(context.getString(R.string.app_name), e.toString());
			
		}
		// null means neither code was usable or a telephony call threw.
		return null;
	}


	public static boolean checkAllTestItemDone(Map<String,OBJ_TEST_ITEM> map_testitem){
		// Done means no item with disable exactly "0" still has a test count of 0; an empty map
		// returns true, and items with any other disable value are ignored.
		boolean isAllTestItemDone=true;
		OBJ_TEST_ITEM tmpTestItem;
		for (Iterator<OBJ_TEST_ITEM> iterator = map_testitem.values().iterator(); iterator.hasNext();) {
			tmpTestItem =iterator.next();
			if(tmpTestItem.getDisable().equals("0") && tmpTestItem.getTestCount()==0)
			{
				isAllTestItemDone=false;
				break;
			}
		}
		return isAllTestItemDone;
	}

	public static boolean checkAtLeastOneTest(Map<String,OBJ_TEST_ITEM> map_testitem){
		// True as soon as one item with disable "0" has a nonzero test count; an empty map returns
		// false.
		boolean isAtLeastOneTest=false;
		OBJ_TEST_ITEM tmpTestItem;
		for (Iterator<OBJ_TEST_ITEM> iterator = map_testitem.values().iterator(); iterator.hasNext();) {
			tmpTestItem = iterator.next();
			if(tmpTestItem.getDisable().equals("0") && tmpTestItem.getTestCount() !=0)
			{
				isAtLeastOneTest=true;
				break;
			}
		}
		return isAtLeastOneTest;
	}
	public static void doInitLog(final Activity activity){
		// Writes this header and one name,errorCode,Initialize line per item, joined by CRLF,
		// replacing the whole result file; line order follows the map's iteration order.
		String tmpLogString="[SMMI Test Result]";
		Map<String,OBJ_TEST_ITEM> tmpTestItemMap = DATASET_SMMI.getTestItemMap();
		OBJ_TEST_ITEM tmpObjTestItem;
		for (Iterator<OBJ_TEST_ITEM> iterator = tmpTestItemMap.values().iterator(); iterator.hasNext();) {
			tmpObjTestItem=iterator.next();
			// This test and getTestResultForUpload count any disable value other than "1", while
			// the two check methods count only "0".
			if(!tmpObjTestItem.getDisable().equals("1"))
			{
				tmpLogString+="\r\n"+tmpObjTestItem.getName();
				tmpLogString+=","+tmpObjTestItem.getErrorCode();
				tmpLogString+=","+"Initialize";
				
			}
		}
		try {
			TXT_HANDLER.write_overwrite(DATASET_SMMI.getSMMI_TestResult_File(), tmpLogString);
		} catch (Exception e) {
			Log.e(activity.getString(R.string.app_name), e.toString());
			// ErrorDialog finishes activity when OK is pressed, so a failed write ends the screen.
			DIALOG_HANDLER.ErrorDialog(activity, activity.getString(R.string.term_error), e.toString());
		}
	}

	public static String getSSN(){
		String strCmd= "getprop ro.serialno";
			// Empty when ro.serialno is unset or getprop fails, since getSystemOutput returns ""
			// then; newlines are stripped from the output.
			String strSSN=getSystemOutput(strCmd).replace("\n", "");

		return strSSN;
	}

	public static String[] getTestResultForUpload(){
		// Index 0 is PASS or FAIL, index 1 the comma-joined error codes of tested items that
		// failed, index 2 the comma-joined names of tested items that passed; tested means disable
		// is not "1" and the test count is nonzero.
		String[] arrTestResult = new String[3];
		String problem_codes="";
		String pass_items="";
		String result="PASS";
		// These flags put a comma before every entry but the first in each list.
		boolean isFailFirst=true;
		boolean isPassFirst=true;

		Map<String,OBJ_TEST_ITEM> tmpTestItemMap = DATASET_SMMI.getTestItemMap();
		OBJ_TEST_ITEM tmpObjTestItem;
		for (Iterator<OBJ_TEST_ITEM> iterator = tmpTestItemMap.values().iterator(); iterator.hasNext();) {
			tmpObjTestItem=iterator.next();
			if(!tmpObjTestItem.getDisable().equals("1") && tmpObjTestItem.getTestCount() !=0)
			{
					if(!tmpObjTestItem.getTestResult())
					{
						if(!isFailFirst)
							problem_codes+=",";
						problem_codes+=tmpObjTestItem.getErrorCode();
						isFailFirst=false;
					}
					else if(tmpObjTestItem.getTestResult())
					{
						if(!isPassFirst)
							pass_items+=",";
						String item_name=tmpObjTestItem.getName();
						// The last five characters are dropped, so "Wifi_Test" is sent as "Wifi".
						pass_items+=item_name.substring(0, item_name.length()-5);
						isPassFirst=false;
					}
				}
			}
			// One failed item makes the whole result FAIL; with no tested items it stays PASS with
			// two empty lists.
			if(!problem_codes.equals(""))
				result="FAIL";
			arrTestResult[0]=result;
			arrTestResult[1]= problem_codes;
			arrTestResult[2]=pass_items;
			return arrTestResult;
	}

	public static String getOS_Version(){
		String strCmd = "getprop ro.build.csc.version";
		String os_version = getSystemOutput(strCmd).replace("\n", "");
		// An unset property gives "", reported as "NULL" so the field is never empty.
		if (os_version.equals(""))
			os_version = "NULL";

		return os_version;
	}

	public static String getISN(){
		String strCmd = "getprop ro.isn";
		String strISN = getSystemOutput(strCmd).replace("\n", "");

		return strISN;
	}
	
	public static String getProductType(String ssn){
		String strType = "OK";
		// Characters 2 and 3 of the serial decide the type: "G1AT123" gives "AT", and any other
		// pair or a serial shorter than four characters gives "OK".
		if (ssn.length() >= 4)
			if (ssn.substring(2, 4).equals("AT"))
				strType = "AT";

		return strType;
	}
	
	public static long[] getTotalCpuTime() {   
	    String[] cpuInfos = null;  

	    try{    
	        // Only the first line of /proc/stat, the aggregate cpu line, is read; split(" +") on
	        // "cpu  10 20 30 40 5 6 7" puts "cpu" at index 0 and user, nice, system, idle, iowait,
	        // irq and softirq ticks at 1 to 7.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 8000);  
	        String load = reader.readLine();  
	        reader.close();  
	        cpuInfos = load.split(" +");  
	    } catch(IOException ex){  
				ex.printStackTrace();
				Log.e("IOException", "IOException" + ex.toString());
				return null;
	    }    
	    long[] cpu = null;
	    try{
	    // Index 0 is the sum of fields 1 to 7 and index 1 the idle field 4; the example line gives
	    // 118 total and 40 idle. A line with fewer fields makes the result null.
	    cpu = new long[2];  
	    // total CPU time
	    cpu[0] = Long.parseLong(cpuInfos[1]) + Long.parseLong(cpuInfos[2])   
	            + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4])  
	            + Long.parseLong(cpuInfos[5]) + Long.parseLong(cpuInfos[6])  
	            + Long.parseLong(cpuInfos[7]);      
	    // idle time
	    cpu[1] = Long.parseLong(cpuInfos[4]);  
	    }catch (ArrayIndexOutOfBoundsException e) {
				Log.i("ArrayIndexOutOfBoundsException","ArrayIndexOutOfBoundsException" + e.toString());
				cpu = null;
			}
	    return cpu;  
	}
	public static int getProcessCpuRate() {  
	  
		    float totalCpuTime1 = 0;  
		    float totalCpuTime2 = 0;  
		    float idle1 = 0;  
		    float idle2 = 0;  
		    int cpuRate = 0;  
		    // Takes two samples 250 ms apart and returns the share of elapsed ticks that were not
		    // idle as a whole percentage; 0 if either sample fails.
		    long[] cpu = getTotalCpuTime();  
		    if (cpu == null)
		        return 0;
		    totalCpuTime1 = cpu[0];  
		    idle1 = cpu[1];  
		    try {  
		        Thread.sleep(250);  
		    } catch (Exception e) {   
						e.printStackTrace();
		    }  
		    cpu = getTotalCpuTime();  
		    if (cpu == null)
		        return 0;
		    totalCpuTime2 = cpu[0];  
		    idle2 = cpu[1];
		    // Totals 1000 and 1100 with idle 800 and 860 give busy ticks 240 minus 200, so 40 of
		    // 100 ticks, 40%. With no elapsed tick the float division yields NaN or infinity,
		    // which rounds to 0 or out of range and ends as 0.
		    cpuRate = Math.round((totalCpuTime2 - idle2 - (totalCpuTime1 - idle1)) * 100.0F
                / (totalCpuTime2 - totalCpuTime1));  
            if (cpuRate > 100 || cpuRate < 0)
                cpuRate = 0;
		    return cpuRate;  
	}
	
	/**
	 * Euclid's algorithm: GCD(12, 18) calls GCD(18, 12), then GCD(12, 6), then GCD(6, 0) and
	 * returns 6, so either argument order works.
	 */
	public static int GCD(int a, int b) {
		return (b == 0) ? a : GCD(b, a % b);
	}
	
	public static String getBatteryInfo(){
		String strCmd= "cat /data/data/battery_soh";
			System.out.println("Battery Command "+strCmd);
			String strBatteryInfo=getSystemOutput(strCmd).replace("\n", "").replace("\ufffdX", "\u00b0");
			System.out.println("Battery Command Result "+strBatteryInfo);
			String strBatteryReturn="";
			// A result of exactly "FAIL", or text not starting with "FCC", returns an empty
			// string.
			if(strBatteryInfo.equals("FAIL")){
				System.out.println("Battery Info get Fail");
			}
			else if(strBatteryInfo.startsWith("FCC")){
				// Only the text from the first "RM" onward is returned, with each comma turned
				// into a newline, so the FCC entry before it is left out.
				strBatteryReturn=strBatteryInfo.substring(strBatteryInfo.indexOf("RM")).replace(",", "\n");
				if(strBatteryInfo.contains("SOH")==false){
					double FCC=0;
					double DC=0;
					// Splitting on "=", "(" or ")," turns
					// "FCC=4000(mAh),RM=2500(mAh),DC=5000(mAh)" into FCC, 4000, mAh, RM, 2500,
					// mAh, DC, 5000, mAh), so each key is followed by its number.
					String[] arrTmp=strBatteryInfo.split("=|\\(|\\),");
					for(int i=0;i<arrTmp.length;i++){
						if(arrTmp[i].equals("FCC"))
							FCC=Double.parseDouble(arrTmp[i+1]);
						else if(arrTmp[i].equals("DC"))
							DC=Double.parseDouble(arrTmp[i+1]);
					}
					// When the text has no SOH entry one is computed as FCC over DC: 4000 and 5000
					// give SOH=80(%).
					strBatteryReturn+="\nSOH="+Math.round(FCC/DC*100)+"(%)";
				}
				System.out.println("Battery Return"+strBatteryReturn);
			}
			else{
				System.out.println("Battery Command not found");

			}
			return strBatteryReturn;
	}

}
