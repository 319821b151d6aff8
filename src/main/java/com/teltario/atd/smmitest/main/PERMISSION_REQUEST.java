/*
 * Starts the runtime permission request as soon as it is created, and closes itself on the answer
 * without looking at which permissions were granted.
 */
package com.teltario.atd.smmitest.main;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

/**
 * Asks for the runtime permissions the test screens need (as TestItemDesActivity does) for a
 * start by another program, and finishes when the answer comes.
 */
public class PERMISSION_REQUEST extends Activity {
    private static final int PERMISSION_REQ = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[] {Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQ);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // It finishes whatever the request code or grant results are, so a denial is not reported
        // to the caller.
        finish();
    }
}
