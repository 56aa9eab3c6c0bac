/*
 * Pairs a geofence and a transition action with the location event that caused it. toJson writes
 * the geofence identifier, the action, the full location JSON and the geofence extras.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import com.dorbefen.locationmanager.util.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A geofence transition (ENTER, EXIT, DWELL) with the fix that triggered it. */
public final class GeofenceEvent {
    private final TSGeofence geofence;
    private final String action;
    private final LocationEvent locationEvent;

    public GeofenceEvent(TSGeofence geofence, String action, LocationEvent locationEvent) {
        this.geofence = geofence;
        this.action = action;
        this.locationEvent = locationEvent;
    }

    public TSGeofence getGeofence() { return geofence; }
    public String getAction() { return action; }
    public LocationEvent getLocationEvent() { return locationEvent; }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // geofence and locationEvent must not be null: a null one throws NullPointerException,
            // which the JSONException catch does not cover.
            json.put("identifier", geofence.getIdentifier());
            json.put("action", action);
            json.put("location", locationEvent.toJson());
            // Only the geofence's extras are written here; the fix's own extras stay inside the
            // location object.
            if (geofence.getExtras() != null) json.put("extras", geofence.getExtras());
        } catch (JSONException ignore) {}
        return json;
    }

    public Map<String, Object> toMap() { return Util.toMapUnchecked(toJson()); }
}
