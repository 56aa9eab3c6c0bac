/*
 * Shows an optional rationale dialog, then the system request for the permissions named in the
 * intent, and hands one granted-or-denied answer to the static pending callback before finishing;
 * the caller sets pending before starting the activity.
 */
package com.dorbefen.locationmanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks the user for the location permissions and hands the answer to {@link #pending}; a rationale
 * (extras {@code title}, {@code message}, {@code positiveAction}, {@code negativeAction}) is shown first.
 */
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
        // A missing extra asks for nothing, and the empty result that comes back reads as denied.
        String[] asked = permissions != null ? permissions : new String[0];
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");
        if (title == null && message == null) {
            requestPermissions(asked, REQUEST_CODE);
            return;
        }
        String positive = getIntent().getStringExtra("positiveAction");
        String negative = getIntent().getStringExtra("negativeAction");
        // The dialog can't be cancelled, so it ends only through a button: the positive one goes
        // on to the system request, and the other denies without asking.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positive != null ? positive : getString(android.R.string.ok), (d, w) -> requestPermissions(asked, REQUEST_CODE))
                .setNegativeButton(negative != null ? negative : getString(android.R.string.cancel), (d, w) -> answer(false))
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty results, as when the request is interrupted, mean denied; otherwise every
        // permission must be granted, so fine granted with coarse denied gives false.
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) granted &= (r == PackageManager.PERMISSION_GRANTED);
        answer(granted);
    }

    private void answer(boolean granted) {
        // Taken and cleared before the call, so a later answer cannot reach the same callback.
        Result result = pending;
        pending = null;
        if (result != null) result.onResult(granted);
        finish();
    }
}
