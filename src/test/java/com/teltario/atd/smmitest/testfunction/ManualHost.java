package com.teltario.atd.smmitest.testfunction;

import android.app.AlertDialog;

import com.teltario.atd.smmitest.SmmiHost;

import org.robolectric.shadows.ShadowAlertDialog;

/** Waits for what the manual screens' own threads bring: their dialogs and their results. */
final class ManualHost {
    private ManualHost() {
    }

    /** Idles the main looper until the item's line in the result log holds a result, or the time is up. */
    static String awaitResult(String item, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        String line;
        do {
            SmmiHost.idle();
            line = SmmiHost.resultLine(item);
            if (line != null && !line.endsWith(",Initialize")) {
                return line;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return line;
    }

    /** Idles the main looper until an alert dialog shows, then clicks the given button (AlertDialog.BUTTON_...). */
    static void clickDialog(int button, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        AlertDialog dialog;
        while ((dialog = ShadowAlertDialog.getLatestAlertDialog()) == null || !dialog.isShowing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no dialog shown");
            }
            SmmiHost.idle();
            Thread.sleep(20);
        }
        dialog.getButton(button).performClick();
        SmmiHost.idle();
    }
}
