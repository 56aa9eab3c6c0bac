/*
 * Holds one stored location row in final public fields with getters. SQLiteLocationStore builds
 * one per cursor row, and passes id 0 for a record that has not been inserted yet.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/** A stored location record: its row id, uuid, time and JSON. */
public final class LocationModel {
    public final long id;
    public final String uuid;
    public final long timestamp;
    public final JSONObject json;

    public LocationModel(long id, String uuid, long timestamp, JSONObject json) {
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.json = json;
    }

    public long getId() { return id; }
    public String getUuid() { return uuid; }
    public JSONObject getJson() { return json; }
}
