/*
 * Carries a motion activity name and its confidence, and renders them as JSON under the keys
 * activity and confidence, or as a map built from that JSON.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.util.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A change of the motion activity. */
public final class ActivityChangeEvent {
    private final String activityName;
    private final int confidence;

    public ActivityChangeEvent(String activityName, int confidence) {
        this.activityName = activityName;
        this.confidence = confidence;
    }

    public String getActivityName() { return activityName; }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("activity", activityName);
            json.put("confidence", confidence);
        } catch (JSONException ignore) {}
        return json;
    }

    public Map<String, Object> toMap() { return Util.toMapUnchecked(toJson()); }
}
