/*
 * Hands the caller the list of stored geofences, or an error message on failure.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.List;

/** The stored geofences. */
public interface TSGetGeofencesCallback {
    void onSuccess(List<TSGeofence> geofences);
    void onFailure(String error);
}
