/*
 * Holds whether the GPS and network providers are on, together with a permission status and an
 * accuracy authorization value. JSON and map output add a derived enabled flag.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.util.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The state of the location providers and of the location permission. */
public final class LocationProviderChangeEvent {
    private final boolean gps;
    private final boolean network;
    private final int status;
    private final int accuracyAuthorization;

    public LocationProviderChangeEvent(boolean gps, boolean network, int status, int accuracyAuthorization) {
        this.gps = gps;
        this.network = network;
        this.status = status;
        this.accuracyAuthorization = accuracyAuthorization;
    }

    /**
     * True when either provider is on; for example, gps false and network true gives true.
     */
    public boolean isEnabled() { return gps || network; }
    public boolean isGPSEnabled() { return gps; }
    public boolean isNetworkEnabled() { return network; }
    public int getStatus() { return status; }
    public int getAccuracyAuthorization() { return accuracyAuthorization; }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // enabled is computed, not stored, so in the JSON it always agrees with gps and
            // network. status and accuracyAuthorization are written exactly as they were passed
            // in.
            json.put("enabled", isEnabled());
            json.put("status", status);
            json.put("gps", gps);
            json.put("network", network);
            json.put("accuracyAuthorization", accuracyAuthorization);
        } catch (JSONException ignore) {}
        return json;
    }

    public Map<String, Object> toMap() { return Util.toMapUnchecked(toJson()); }
}
