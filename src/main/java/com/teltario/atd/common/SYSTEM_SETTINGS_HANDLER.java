package com.teltario.atd.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

@SuppressLint("NewApi")
public class SYSTEM_SETTINGS_HANDLER {
    private static final String TAG = "SYSTEM_SETTINGS_HANDLER";

    /**
     * Check AirplaneMode status
     *
     * @param context
     *            Android Context
     * @return true if on, or false if off
     */
    public static boolean isAirplaneModeOn(Context context) {
        boolean status = false;

        // Airplane mode lives in Settings.Global from API 17 (JELLY_BEAN_MR1) and in
        // Settings.System before that. A missing value reads as 0, which means off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            status = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            status = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
        return status;
    }

    /**
     * Change the AirplaneMode status
     *
     * @param context
     *            Android context
     * @param status
     *            Set the status of AirplaneMode ,true or false
     */
    public static void setAirplaneMode(Context context, boolean status) {
        boolean mode = isAirplaneModeOn(context);
        // Nothing is written or broadcast when the requested state already matches the current
        // one.
        if ((status && mode) || (!status && !mode)) {
            Log.d(TAG, "The status of AirplaneMode is already = " + status);
        } else {
            Log.d(TAG, "Set AirplaneMode to " + status);
            // 1 means on and 0 means off in the setting; the "state" extra is the boolean itself.
            int set_int = 0;
            if (status)
                set_int = 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, set_int);
            } else {
                Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, set_int);
            }

            // Send Intent
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", status);
            context.sendBroadcast(intent);
        }
    }
}
