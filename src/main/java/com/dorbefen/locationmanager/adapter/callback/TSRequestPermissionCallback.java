package com.dorbefen.locationmanager.adapter.callback;

/** Result of a permission request, with the permission (or accuracy) status. */
public interface TSRequestPermissionCallback {
    /**
     * Both outcomes carry a status, so a failure still reports which status was reached.
     */
    void onSuccess(int status);
    void onFailure(int status);
}
