/*
 * Holds an immutable circular geofence: its centre, its radius in metres, which transitions to
 * report, a DWELL delay and optional extras. The constructor rejects an empty identifier and a
 * non-positive radius. toJson and fromJson carry the fields to and from the JSON that
 * TSGeofenceManager stores.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/** A circular geofence. */
public final class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    /**
     * In milliseconds: TSGeofenceManager passes it straight to Handler.postDelayed to schedule
     * DWELL.
     */
    private final int loiteringDelay;
    private final JSONObject extras;

    public TSGeofence(String identifier, double latitude, double longitude, float radius, boolean notifyOnEntry,
                      boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay, JSONObject extras) {
        // Because this check is in the constructor, fromJson also rejects a record with an empty
        // identifier. It throws IllegalArgumentException, which is not a JSONException.
        if (identifier == null || identifier.isEmpty()) throw new IllegalArgumentException("Geofence identifier is required");
        // Rejects zero and negative radii. A radius of 0 would let ENTER fire only at exactly zero
        // distance.
        if (radius <= 0) throw new IllegalArgumentException("Geofence radius must be > 0");
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
        this.extras = extras;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", identifier);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            // radius is a float and goes through put(String, double), so the JSON holds its
            // widened double value; fromJson narrows it back to float.
            json.put("radius", radius);
            json.put("notifyOnEntry", notifyOnEntry);
            json.put("notifyOnExit", notifyOnExit);
            json.put("notifyOnDwell", notifyOnDwell);
            json.put("loiteringDelay", loiteringDelay);
            if (extras != null) json.put("extras", extras);
        } catch (JSONException ignore) {}
        return json;
    }

    /** From {@link #toJson()} or a bridge map; notifyOnEntry/Exit default to true. */
    public static TSGeofence fromJson(JSONObject json) throws JSONException {
        // identifier, latitude, longitude and radius are required: getString and getDouble throw
        // JSONException when one is missing. notifyOnDwell defaults to false and loiteringDelay to
        // 0.
        return new TSGeofence(json.getString("identifier"), json.getDouble("latitude"), json.getDouble("longitude"),
                (float) json.getDouble("radius"), json.optBoolean("notifyOnEntry", true), json.optBoolean("notifyOnExit", true),
                json.optBoolean("notifyOnDwell", false), json.optInt("loiteringDelay", 0), json.optJSONObject("extras"));
    }
}
