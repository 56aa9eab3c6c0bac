/*
 * Hands the caller one stored geofence, or an error message when it cannot be returned.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/** One stored geofence. */
public interface TSGetGeofenceCallback {
    void onSuccess(TSGeofence geofence);
    void onFailure(String error);
}
