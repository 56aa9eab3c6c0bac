/*
 * Carries the last known location for a heartbeat and renders it under the key location. toMap
 * converts that JSON.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

import com.dorbefen.locationmanager.util.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A heartbeat, with the last known location. */
public final class HeartbeatEvent {
    private final TSLocation location;

    public HeartbeatEvent(TSLocation location) { this.location = location; }

    public TSLocation getLocation() { return location; }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // With no last known location the JSON is an empty object; it does not carry a null
            // location.
            if (location != null) json.put("location", location.toJson());
        } catch (JSONException ignore) {}
        return json;
    }

    public Map<String, Object> toMap() { return Util.toMapUnchecked(toJson()); }
}
