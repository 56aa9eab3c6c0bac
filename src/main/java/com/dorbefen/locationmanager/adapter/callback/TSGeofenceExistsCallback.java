package com.dorbefen.locationmanager.adapter.callback;

/** Whether a geofence exists. */
public interface TSGeofenceExistsCallback {
    /**
     * There is no failure method; only the boolean result is reported.
     */
    void onResult(boolean exists);
}
