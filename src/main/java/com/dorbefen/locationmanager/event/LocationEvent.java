/*
 * Wraps a TSLocation for listeners and exposes its fields through getters. toJson is handed
 * straight to the wrapped location, and toMap converts that output. Instances come only from
 * buildWithTSLocation, because the constructor is private.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.Util;

import java.util.Map;

import org.json.JSONObject;

/** A {@link TSLocation} as delivered to listeners. */
public final class LocationEvent {
    private final TSLocation tsLocation;

    private LocationEvent(TSLocation tsLocation) { this.tsLocation = tsLocation; }

    public static LocationEvent buildWithTSLocation(TSLocation tsLocation) { return new LocationEvent(tsLocation); }

    public TSLocation getTSLocation() { return tsLocation; }
    /**
     * A string field of TSLocation, unlike getLocation().getTime(), which is a long in ms.
     */
    public String getTimestamp() { return tsLocation.timestamp; }
    public Location getLocation() { return tsLocation.location; }
    public String getEvent() { return tsLocation.event; }
    public boolean isMoving() { return tsLocation.isMoving; }
    public double getOdometer() { return tsLocation.odometer; }
    public double getOdometerError() { return tsLocation.odometerError; }
    public JSONObject getExtras() { return tsLocation.extras; }
    public JSONObject toJson() { return tsLocation.toJson(); }

    public Map<String, Object> toMap() { return Util.toMapUnchecked(toJson()); }
}
