/*
 * Runs the permission request as a short-lived activity whose only output is its result code, so a
 * caller starts it for a result and reads that code.
 */
package com.syteza.gallery.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Asks for the permissions PermissionsManager lists and finishes with RESULT_OK when all of them
 * are granted, RESULT_CANCELED otherwise.
 */
public class PermissionsActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] missing = PermissionsManager.getMissingPermissions(this);
        if (missing.length == 0) {
            setResult(RESULT_OK);
            finish();
        } else if (savedInstanceState == null) {
            requestPermissions(missing, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) return;
        // The grant array is not read; permissions are checked again, so a partial grant still
        // gives RESULT_CANCELED.
        setResult(PermissionsManager.isAllGranted(this) ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
