/*
 * Shows AlertDialogs whose title and message come from the caller: ErrorDialog finishes the given
 * activity when OK is pressed, CautionDialog's OK only dismisses, and ChoiceDialog reports OK or
 * Cancel by broadcasting the caller's action. Button labels come from string resources.
 */
package com.teltario.atd.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.teltario.atd.smmitest.R;

public class DIALOG_HANDLER {
	public static void ErrorDialog(final Activity activity,String strTitle,String strMsg){
	    new AlertDialog.Builder(activity)
	    .setTitle(strTitle)
	    .setMessage(strMsg)
	    .setNeutralButton(R.string.layout_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialoginterface, int i) {
	            // Finishing here means an error dialog always closes the screen that raised it.
	            activity.finish();
	        }
	    })
	    .show();
	}
	
	public static void CautionDialog(final Context context,String strTitle,String strMsg){
		new AlertDialog.Builder(context)
	    .setTitle(strTitle)
	    .setMessage(strMsg)
	    .setNeutralButton(R.string.layout_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialoginterface, int i)
	        {}
	    })
	    .show();
	}

	public static void ChoiceDialog(final Context context, final String title, String strMsg, final String action){
	    new AlertDialog.Builder(context)
	    .setTitle(title)
	    .setMessage(strMsg)
	    .setPositiveButton(R.string.layout_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// Both buttons broadcast the same action with the dialog title; they differ only
	        	// in Result, which holds the resource id of term_yes or term_no as an int rather
	        	// than its text, so receivers must compare ids.
	        	Intent intent=new Intent();
	        	intent.setAction(action);
				intent.putExtra("Title", title);
				intent.putExtra("Result", R.string.term_yes);
				context.sendBroadcast(intent);
	        }
	    })
	    .setNegativeButton(R.string.layout_cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	Intent intent = new Intent(action);
				intent.putExtra("Title", title);
				intent.putExtra("Result", R.string.term_no);
				context.sendBroadcast(intent);
	        	}
	    })
	    .show();
	}
}
