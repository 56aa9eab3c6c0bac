/*
 * Collects edits to the geolocation.filter group through chained setters, each putting one key and
 * returning this editor. setAll copies every key of a JSONObject in one pass. GeoEditor creates
 * one of these lazily in filter() and, in its adjustValue, swaps it for the result of build().
 * adjustValue is not overridden here, so values reach put as given.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.LocationFilterState;

import java.util.Iterator;

import org.json.JSONObject;

/** Editor for the {@code geolocation.filter.*} group. */
public final class LocationFilterEditor extends AbstractGroupEditor<LocationFilterState> {

    public LocationFilterEditor(LocationFilterState state) {
        this(state, true);
    }

    public LocationFilterEditor(LocationFilterState state, boolean trackExplicit) {
        super("geolocation.filter", state, trackExplicit);
    }

    /**
     * A null json leaves the editor unchanged; otherwise each key is put with json.opt's value in
     * the order keys() yields them, and no check is made that a key belongs to this group.
     */
    public LocationFilterEditor setAll(JSONObject json) {
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(key, json.opt(key));
            }
        }
        return this;
    }

    public LocationFilterEditor setBurstWindow(double burstWindow) {
        put("burstWindow", burstWindow);
        return this;
    }

    public LocationFilterEditor setFilterDebug(boolean filterDebug) {
        put("filterDebug", filterDebug);
        return this;
    }

    public LocationFilterEditor setKalmanDebug(boolean kalmanDebug) {
        put("kalmanDebug", kalmanDebug);
        return this;
    }

    public LocationFilterEditor setKalmanProfile(int kalmanProfile) {
        put("kalmanProfile", kalmanProfile);
        return this;
    }

    public LocationFilterEditor setMaxBurstDistance(double maxBurstDistance) {
        put("maxBurstDistance", maxBurstDistance);
        return this;
    }

    public LocationFilterEditor setMaxImpliedSpeed(double maxImpliedSpeed) {
        put("maxImpliedSpeed", maxImpliedSpeed);
        return this;
    }

    public LocationFilterEditor setOdometerAccuracyThreshold(double odometerAccuracyThreshold) {
        put("odometerAccuracyThreshold", odometerAccuracyThreshold);
        return this;
    }

    public LocationFilterEditor setOdometerUseKalmanFilter(boolean odometerUseKalmanFilter) {
        put("odometerUseKalmanFilter", odometerUseKalmanFilter);
        return this;
    }

    /**
     * GeoEditor calls this with LocationFilterPolicy.PassThrough.id when desiredAccuracy is
     * explicitly set away from high accuracy and no filter was set explicitly.
     */
    public LocationFilterEditor setPolicy(int policy) {
        put("policy", policy);
        return this;
    }

    public LocationFilterEditor setRollingWindow(int rollingWindow) {
        put("rollingWindow", rollingWindow);
        return this;
    }

    public LocationFilterEditor setTrackingAccuracyThreshold(double trackingAccuracyThreshold) {
        put("trackingAccuracyThreshold", trackingAccuracyThreshold);
        return this;
    }

    public LocationFilterEditor setUseKalman(boolean useKalman) {
        put("useKalman", useKalman);
        return this;
    }
}
