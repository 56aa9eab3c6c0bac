/*
 * Records one fix together with what the device knows at that moment. The constructor copies the
 * platform Location, gives it a random uuid and an ISO-8601 UTC timestamp, reads the battery from
 * the sticky battery broadcast, and works out the fix's age. It adds timestamp meta only when the
 * geo config enables it. toJson turns all of this into the record's JSON, and geofence and
 * provider stay mutable so they can be attached after construction.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.io.JsonIO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** A recorded fix: the platform {@link Location} and what the SDK knows with it. */
public final class TSLocation {
    public final Location location;
    public final String uuid;
    public final String timestamp;
    public final String event;
    public final boolean isMoving;
    public final double odometer;
    public final double odometerError;
    public final String activityType;
    public final int activityConfidence;
    public final float batteryLevel;
    public final boolean isCharging;
    public final JSONObject extras;
    public final boolean mock;
    public final boolean sample;
    public final long age;
    /** For a geofence fix: {identifier, action, timestamp, extras}. */
    public JSONObject geofence;
    /** For a providerchange record: the provider state. */
    public JSONObject provider;
    /** With {@code enableTimestampMeta}: {time, systemTime, elapsedRealtime}. */
    public final JSONObject timestampMeta;

    public TSLocation(Context context, Location location, String event, boolean isMoving, double odometer,
                      double odometerError, JSONObject extras, boolean sample) {
        // Storing a copy keeps later changes to the caller's Location out of this record.
        this.location = new Location(location);
        this.uuid = UUID.randomUUID().toString();
        this.timestamp = iso(location.getTime());
        this.event = event;
        this.isMoving = isMoving;
        this.odometer = odometer;
        this.odometerError = odometerError;
        // The activity comes only from isMoving: "unknown" while moving and "still" otherwise,
        // always with confidence 100.
        this.activityType = isMoving ? "unknown" : "still";
        this.activityConfidence = 100;
        // A null receiver registers nothing and returns the last sticky battery intent, or null.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) : 100;
        int status = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;
        // Example: a level of 57 with a scale of 100 gives 0.57; without a battery intent or a
        // level, the value is -1.
        this.batteryLevel = level >= 0 ? level / (float) scale : -1f;
        // A full battery counts as charging.
        this.isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        this.extras = extras;
        this.mock = location.isFromMockProvider();
        this.sample = sample;
        long elapsed = location.getElapsedRealtimeNanos();
        // Age is in milliseconds. Example: now 5000000000 ns and fix 3500000000 ns gives 1500 ms;
        // a clock skew clamps it to 0, and a fix without elapsed time gives 0.
        this.age = elapsed > 0 ? Math.max(0, (SystemClock.elapsedRealtimeNanos() - elapsed) / 1000000L) : 0;
        JSONObject meta = null;
        if (TSConfig.getInstance(context).geo().enableTimestampMeta) {
            try {
                // elapsedRealtime is the fix's elapsed time turned from nanoseconds to
                // milliseconds.
                meta = new JSONObject().put("time", location.getTime()).put("systemTime", System.currentTimeMillis())
                        .put("elapsedRealtime", elapsed / 1000000L);
            } catch (JSONException ignore) {}
        }
        this.timestampMeta = meta;
    }

    public Location getLocation() { return location; }

    public static String iso(long time) {
        // A new formatter is made on each call, because SimpleDateFormat must not be shared
        // between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("timestamp", timestamp);
            json.put("age", age);
            json.put("is_moving", isMoving);
            json.put("odometer", odometer);
            json.put("odometer_error", odometerError);
            if (event != null) json.put("event", event);
            json.put("mock", mock);
            if (sample) json.put("sample", true);
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            // The value -1 marks a missing accuracy, speed, heading or altitude.
            coords.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : -1);
            coords.put("speed", location.hasSpeed() ? location.getSpeed() : -1);
            coords.put("heading", location.hasBearing() ? location.getBearing() : -1);
            coords.put("altitude", location.hasAltitude() ? location.getAltitude() : -1);
            // The accuracy fields for speed, heading and altitude exist only from API 26 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                coords.put("speed_accuracy", location.hasSpeedAccuracy() ? location.getSpeedAccuracyMetersPerSecond() : -1);
                coords.put("heading_accuracy", location.hasBearingAccuracy() ? location.getBearingAccuracyDegrees() : -1);
                coords.put("altitude_accuracy", location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : -1);
            }
            json.put("coords", coords);
            json.put("activity", new JSONObject().put("type", activityType).put("confidence", activityConfidence));
            json.put("battery", new JSONObject().put("level", batteryLevel).put("is_charging", isCharging));
            // Null or empty extras are left out of the JSON.
            if (extras != null && extras.length() > 0) json.put("extras", extras);
            if (geofence != null) json.put("geofence", geofence);
            if (provider != null) json.put("provider", provider);
            if (timestampMeta != null) json.put("timestampMeta", timestampMeta);
        } catch (JSONException e) {
            // On a JSON error, the fields added so far stay and an "error" key is added.
            JsonIO.putJsonValue(json, "error", e.getMessage());
        }
        return json;
    }
}
