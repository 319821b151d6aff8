/*
 * Prepares the app's files directory with shell commands: it makes the package data directory and
 * the files directory readable and searchable, and creates the files directory if needed. It then
 * finishes at once without showing any UI.
 */
package com.teltario.atd.smmitest.testfunction;

import android.app.Activity;
import android.os.Bundle;

import com.teltario.atd.common.COMMON_FUNC;

public class ChmodMMI extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// These are the same three commands BT_Address runs before writing its address file.
		COMMON_FUNC.getSystemOutput("chmod 755 data/data/com.teltario.atd.smmitest/");
		COMMON_FUNC.getSystemOutput("mkdir /data/data/com.teltario.atd.smmitest/files/");
		COMMON_FUNC.getSystemOutput("chmod 755 /data/data/com.teltario.atd.smmitest/files/");
		
		finish();
	}
	
}
