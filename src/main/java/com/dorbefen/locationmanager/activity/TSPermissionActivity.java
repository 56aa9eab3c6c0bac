package com.dorbefen.locationmanager.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Asks the user for the location permissions and hands the answer to {@link #pending}. */
public class TSPermissionActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int REQUEST_CODE = 8811;

    /** Receives the answer of the permission dialog. */
    public interface Result { void onResult(boolean granted); }

    public static volatile Result pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        requestPermissions(permissions != null ? permissions : new String[0], REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) granted &= (r == PackageManager.PERMISSION_GRANTED);
        Result result = pending;
        pending = null;
        if (result != null) result.onResult(granted);
        finish();
    }
}
