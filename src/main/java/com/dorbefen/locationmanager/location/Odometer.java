/*
 * Keeps a running travel distance and its error estimate in a process-wide singleton that is
 * persisted in private SharedPreferences. Fixes enter through evaluate, which asks the shared
 * LocationFilter for a decision. A non-rejected result with a positive delta adds that delta,
 * recomputes the error from the filter's accumulated squared accuracy, copies the fix as the last
 * location and persists. configure must run once first: it restores stored values and seeds the
 * filter's accumulator before configuring the filter. Reset and setter methods clear the filter
 * and persist, and restore reverses persist's bit encoding.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.location.filter.LocationFilter;
import com.dorbefen.locationmanager.location.filter.LocationFilterResult;
import com.dorbefen.locationmanager.location.filter.LocationMetrics;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Locale;

/**
 * Odometer backed by {@link LocationFilter}, which scores each fix and accumulates accuracy.
 * This class owns the persisted odometer, its error and the last counted location.
 */
public final class Odometer {
    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    public static volatile Odometer instance;

    public static final String PREFS_NAME = "ts_odometer";
    public static final String KEY_ODOMETER = "odometer";
    public static final String KEY_ODOMETER_ERROR = "odometer_error";
    public static final String KEY_LAST_LAT = "last_lat";
    public static final String KEY_LAST_LON = "last_lon";
    public static final String KEY_LAST_ACC = "last_acc";
    public static final String KEY_LAST_TIME = "last_time";
    public static final String KEY_LAST_BEARING = "last_bearing";
    public static final String KEY_LAST_SPEED = "last_speed";

    public final Context context;
    public final SharedPreferences preferences;

    /** Filter that scores fixes and accumulates accuracy. */
    public final LocationFilter locationFilter;


    /**
     * These fields are volatile so the unsynchronized getters see the latest values written under
     * the lock.
     */
    public volatile double odometer = 0.0;
    public volatile double odometerError = 0.0;
    public volatile Location lastLocation;
    public volatile boolean configured;
    public LocationMetricsEngine metricsEngine;

    public Odometer(Context context) {
        // Keeps the application context so the singleton does not hold a shorter-lived Context.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.locationFilter = new LocationFilter(LocationFilter.Type.Odometer);
    }

    /**
     * Singleton accessor.
     */
    public static Odometer getInstance(Context context) {
        // Double-checked locking: only the first caller's context is used, and later contexts are
        // ignored.
        if (instance == null) {
            synchronized (Odometer.class) {
                if (instance == null) {
                    instance = new Odometer(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static Location copyOf(Location location) {
        // Copies the fix, so later changes to the caller's object do not alter the stored last
        // location.
        return new Location(location);
    }

    public void configure(TSConfig config) {
        // The flag makes every call after the first a no-op, so restore and filter setup happen
        // once per instance.
        if (configured) return;
        configured = true;
        restore();
        locationFilter.configure(config);
    }

    public synchronized void applyConfig(LocationFilterState config) {
        persist();
    }

    public synchronized void setMetricsEngine(LocationMetricsEngine engine) {
        metricsEngine = engine;
    }

    /**
     * Evaluate the incoming fix and return the shared filter decision.
     * Accepted fixes add the filter's selected delta to the odometer.
     */
    public synchronized LocationFilterResult evaluate(Location location, int action, LocationMetrics metrics) {
        // A null fix or null metrics is rejected with empty metrics, and neither the filter nor
        // the stored state is touched.
        if (location == null || metrics == null) {
            return LocationFilterResult.reject("invalid", new LocationMetrics());
        }

        LocationFilterResult result = locationFilter.evaluate(metrics);

        // A rejected decision or a delta of zero or less leaves the distance, error, last location
        // and storage unchanged.
        if (result.decision != LocationFilterResult.Decision.REJECTED && result.selectedDelta > 0d) {
            odometer += result.selectedDelta;
            // Error is the root of the summed squared accuracies; an accumulated 25.0 gives ±5.0
            // m.
            odometerError = Math.sqrt(locationFilter.getAccumulatedAccuracySquared());
            lastLocation = copyOf(location);
            persist();
        }

        return result;
    }

    public double getOdometer() {
        return odometer;
    }

    public double getOdometerError() {
        return odometerError;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Unlike resetOdometerState, the last location is kept, so persist writes its keys back.
     */
    public synchronized void reset() {
        odometer = 0.0;
        odometerError = 0.0;
        locationFilter.reset();
        persist();
    }

    public synchronized void resetOdometerState() {
        odometer = 0.0;
        odometerError = 0.0;
        lastLocation = null;
        locationFilter.reset();
        persist();
    }

    public synchronized void setOdometer(double value) {
        // Negative input is clamped, so -5.0 stores 0.0, and the error and filter restart from
        // zero.
        odometer = Math.max(0, value);
        lastLocation = null;
        odometerError = 0.0;
        locationFilter.reset();
        persist();
    }

    public synchronized void setLastLocation(Location location) {
        lastLocation = copyOf(location);
        persist();
    }

    public synchronized void clearLastLocation() {
        lastLocation = null;
        // Only the last-location keys are removed; the stored distance and error stay as they are.
        preferences.edit()
                .remove(KEY_LAST_LAT)
                .remove(KEY_LAST_LON)
                .remove(KEY_LAST_ACC)
                .remove(KEY_LAST_TIME)
                .remove(KEY_LAST_BEARING)
                .remove(KEY_LAST_SPEED)
                .apply();
    }

    public synchronized void onMotionChange(boolean moving) {
        if (locationFilter != null) {
            locationFilter.onMotionChange(moving);
        }
    }

    public synchronized void onResumeFromStationary(
        Location stationaryLocation,
        Location resumeLocation,
        double anchorDistanceMeters
    ) {
        if (locationFilter != null) {
            locationFilter.onResumeFromStationary(stationaryLocation, resumeLocation, anchorDistanceMeters);
        }
    }

    public synchronized String exportDiagnosticsCsvRow() {
        StringBuilder builder = new StringBuilder();
        // The output is a header line plus one data line, so each call yields a complete two-line
        // CSV.
        builder.append("odometer,odometerError,lastLat,lastLon,lastAcc,lastSpeed,lastBearing,lastTime\n");
        // Absent fields are written as NaN and a missing time as 0, so the column count stays
        // fixed.
        double lastLat = lastLocation != null ? lastLocation.getLatitude() : Double.NaN;
        double lastLon = lastLocation != null ? lastLocation.getLongitude() : Double.NaN;
        float lastAcc = lastLocation != null && lastLocation.hasAccuracy()
                ? lastLocation.getAccuracy() : Float.NaN;
        float lastSpeed = lastLocation != null && lastLocation.hasSpeed()
                ? lastLocation.getSpeed() : Float.NaN;
        float lastBearing = lastLocation != null && lastLocation.hasBearing()
                ? lastLocation.getBearing() : Float.NaN;
        long lastTime = lastLocation != null ? lastLocation.getTime() : 0L;
        builder.append(odometer).append(',')
                .append(odometerError).append(',')
                .append(lastLat).append(',')
                .append(lastLon).append(',')
                .append(lastAcc).append(',')
                .append(lastSpeed).append(',')
                .append(lastBearing).append(',')
                .append(lastTime)
                .append('\n');
        return builder.toString();
    }

    public final synchronized void addDistance(double distance, float locationAccuracy) {
        // Zero or negative distances are ignored. Nothing is persisted here; values reach storage
        // on the next persist call.
        if (distance <= 0d) return;
        odometer += distance;
        locationFilter.accumulateAccuracy(locationAccuracy);
        odometerError = Math.sqrt(locationFilter.getAccumulatedAccuracySquared());
    }

    /**
     * Writes through apply, which commits asynchronously; callers in this file invoke it while
     * holding the instance lock or during configure.
     */
    public final void persist() {
        SharedPreferences.Editor editor = preferences.edit();
        // The distance and error are narrowed to float before their bits are stored, so a restored
        // value keeps only float precision.
        editor.putInt(KEY_ODOMETER, Float.floatToIntBits((float) odometer));
        editor.putInt(KEY_ODOMETER_ERROR, Float.floatToIntBits((float) odometerError));

        TSLog.logger.info(TSLog.info(String.format(Locale.US, "Update odometer: %.2f (± %.2fm)", odometer, odometerError)));

        if (lastLocation != null) {
            // Coordinates keep full double precision through their raw long bits.
            editor.putLong(KEY_LAST_LAT, Double.doubleToRawLongBits(lastLocation.getLatitude()));
            editor.putLong(KEY_LAST_LON, Double.doubleToRawLongBits(lastLocation.getLongitude()));
            if (lastLocation.hasAccuracy()) {
                editor.putInt(KEY_LAST_ACC, Float.floatToIntBits(lastLocation.getAccuracy()));
            }
            if (lastLocation.hasSpeed()) {
                editor.putInt(KEY_LAST_SPEED, Float.floatToIntBits(lastLocation.getSpeed()));
            }
            if (lastLocation.hasBearing()) {
                editor.putInt(KEY_LAST_BEARING, Float.floatToIntBits(lastLocation.getBearing()));
            }
            editor.putLong(KEY_LAST_TIME, lastLocation.getTime());
        } else {
            // Removing the keys makes restore leave the last location null.
            editor.remove(KEY_LAST_LAT);
            editor.remove(KEY_LAST_LON);
            editor.remove(KEY_LAST_ACC);
            editor.remove(KEY_LAST_SPEED);
            editor.remove(KEY_LAST_BEARING);
            editor.remove(KEY_LAST_TIME);
        }
        editor.apply();
    }

    public final void restore() {
        // Missing keys default to the bits of 0f, so a fresh install starts at 0.0 with no error.
        odometer = Float.intBitsToFloat(
                preferences.getInt(KEY_ODOMETER, Float.floatToIntBits(0f))
        );
        odometerError = Float.intBitsToFloat(
                preferences.getInt(KEY_ODOMETER_ERROR, Float.floatToIntBits(0f))
        );
        // A location is rebuilt only when both coordinates exist; accuracy, speed, bearing and
        // time are set only if their own keys are present.
        if (preferences.contains(KEY_LAST_LAT) && preferences.contains(KEY_LAST_LON)) {
            Location restored = new Location("persisted");
            restored.setLatitude(Double.longBitsToDouble(preferences.getLong(KEY_LAST_LAT, 0L)));
            restored.setLongitude(Double.longBitsToDouble(preferences.getLong(KEY_LAST_LON, 0L)));
            if (preferences.contains(KEY_LAST_ACC)) {
                restored.setAccuracy(Float.intBitsToFloat(preferences.getInt(KEY_LAST_ACC, 0)));
            }
            if (preferences.contains(KEY_LAST_SPEED)) {
                restored.setSpeed(Float.intBitsToFloat(preferences.getInt(KEY_LAST_SPEED, 0)));
            }
            if (preferences.contains(KEY_LAST_BEARING)) {
                restored.setBearing(Float.intBitsToFloat(preferences.getInt(KEY_LAST_BEARING, 0)));
            }
            if (preferences.contains(KEY_LAST_TIME)) {
                restored.setTime(preferences.getLong(KEY_LAST_TIME, 0L));
                // The elapsed-realtime stamp is not stored, so the current boot clock is used,
                // making the restored fix appear fresh to elapsed-time checks.
                restored.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }
            lastLocation = restored;
        } else {
            lastLocation = null;
        }
        if (locationFilter != null) {
            // The filter is seeded with the squared error so later accuracy sums continue from it;
            // an error of 3.0 seeds 9.0, and zero seeds 0.
            double seeded = odometerError > 0d ? odometerError * odometerError : 0d;
            locationFilter.seedAccumulatedAccuracySquared(seeded);
        }
    }
}
