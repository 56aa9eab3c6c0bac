/*
 * Lists the geofences that became active and the identifiers that stopped being active. toJson
 * writes full geofence objects under on and plain identifier strings under off, and toMap converts
 * that JSON.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.List;

import org.json.JSONArray;

import com.dorbefen.locationmanager.util.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The active geofences changed: those switched on, and the identifiers switched off. */
public final class GeofencesChangeEvent {
    private final List<TSGeofence> activatedGeofences;
    private final List<String> deactivatedGeofences;

    public GeofencesChangeEvent(List<TSGeofence> activatedGeofences, List<String> deactivatedGeofences) {
        this.activatedGeofences = activatedGeofences;
        this.deactivatedGeofences = deactivatedGeofences;
    }

    public List<TSGeofence> getActivatedGeofences() { return activatedGeofences; }
    public List<String> getDeactivatedGeofences() { return deactivatedGeofences; }

    public JSONObject toJson() {
        JSONArray on = new JSONArray();
        // Each activated geofence is written through its own toJson, so the on array matches the
        // stored geofence format.
        for (TSGeofence g : activatedGeofences) on.put(g.toJson());
        JSONObject json = new JSONObject();
        try {
            json.put("on", on);
            json.put("off", new JSONArray(deactivatedGeofences));
        } catch (JSONException ignore) {}
        return json;
    }

    public Map<String, Object> toMap() { return Util.toMapUnchecked(toJson()); }
}
