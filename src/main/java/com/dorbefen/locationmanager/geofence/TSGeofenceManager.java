/*
 * Stores geofences as JSON rows in the shared database and, once started, classifies each incoming
 * fix against them. evaluate first narrows the stored geofences to those within
 * geofenceProximityRadius metres and reports the newly near and no-longer-near ones as a
 * geofenceschange event. It then compares each near geofence's inside state with the previous fix
 * to fire ENTER or EXIT to the Listener; an ENTER may schedule a DWELL callback on the main
 * looper. All of this shares the inside and dwellTimers maps under the object lock, and forget
 * clears both for an identifier.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.TSDatabase;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the geofences and tests each fix against those within {@code geofenceProximityRadius}:
 * ENTER, EXIT and DWELL go to the {@link Listener}; a change of the active set emits {@code geofenceschange}.
 */
public final class TSGeofenceManager {
    public static final String ACTION_ENTER = "ENTER";
    public static final String ACTION_EXIT = "EXIT";
    public static final String ACTION_DWELL = "DWELL";
    public static final String EVENT_GEOFENCESCHANGE = "geofenceschange";

    /** Receives each transition, with the fix that caused it. */
    public interface Listener { void onTransition(TSGeofence geofence, String action, Location location); }

    private final Context context;
    private final Listener listener;
    /**
     * Main-looper handler, so DWELL callbacks run on the main thread, not on the thread that
     * called evaluate.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** identifier → inside, for the active geofences. */
    private final Map<String, Boolean> inside = new LinkedHashMap<>();
    /**
     * Maps an identifier to its posted DWELL runnable that has not run yet. The entry is removed
     * when the runnable fires, on EXIT, or by forget.
     */
    private final Map<String, Runnable> dwellTimers = new HashMap<>();
    /**
     * False until start, so evaluate ignores fixes that arrive before start or after stop.
     */
    private boolean started;

    public TSGeofenceManager(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    private SQLiteDatabase db() { return TSDatabase.getInstance(context).getWritableDatabase(); }

    // --- store ---

    /** Adds, or replaces the one with the same identifier. */
    public synchronized void add(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("json", geofence.toJson().toString());
        // CONFLICT_REPLACE overwrites any row with the same identifier, which is the primary key.
        db().insertWithOnConflict(TSDatabase.TABLE_GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Forgetting the identifier after a replace makes the next evaluate treat it as new. It
        // appears in geofenceschange again, and an ENTER follows only under
        // geofenceInitialTriggerEntry.
        forget(geofence.getIdentifier());
    }

    public synchronized boolean remove(String identifier) {
        // The in-memory state is cleared even when no stored row matched.
        forget(identifier);
        return db().delete(TSDatabase.TABLE_GEOFENCES, "identifier = ?", new String[]{identifier}) > 0;
    }

    public synchronized void removeAll() {
        // Reads the stored identifiers first, so each one's timer and inside flag are cleared
        // before the rows are deleted.
        for (TSGeofence g : getAll()) forget(g.getIdentifier());
        db().delete(TSDatabase.TABLE_GEOFENCES, null, null);
    }

    public TSGeofence get(String identifier) {
        // The identifier is the primary key, so at most one row matches. Returns null when there
        // is none, or when that row could not be parsed.
        for (TSGeofence g : query("identifier = ?", new String[]{identifier})) return g;
        return null;
    }

    public boolean exists(String identifier) { return get(identifier) != null; }

    public List<TSGeofence> getAll() { return query(null, null); }

    private List<TSGeofence> query(String where, String[] args) {
        List<TSGeofence> list = new ArrayList<>();
        // Ordering by rowid gives a fixed order across calls, so evaluate visits the geofences in
        // the same order every time.
        try (Cursor c = db().query(TSDatabase.TABLE_GEOFENCES, new String[]{"json"}, where, args, null, null, "rowid ASC")) {
            while (c.moveToNext()) {
                try {
                    list.add(TSGeofence.fromJson(new JSONObject(c.getString(0))));
                } catch (JSONException e) {
                    TSLog.logger.warn(TSLog.warn("Unreadable geofence: " + e.getMessage()));
                }
            }
        }
        return list;
    }

    private void forget(String identifier) {
        // Removes the inside flag and cancels any pending DWELL. Every caller already holds the
        // manager's lock.
        inside.remove(identifier);
        Runnable dwell = dwellTimers.remove(identifier);
        if (dwell != null) handler.removeCallbacks(dwell);
    }

    // --- monitoring ---

    /** Begins monitoring: the next fix is the first, for {@code geofenceInitialTriggerEntry}. */
    public synchronized void start() {
        // Calling stop first clears any leftover state. Every geofence then starts untracked, and
        // the first near fix decides ENTER through geofenceInitialTriggerEntry.
        stop();
        started = true;
    }

    public synchronized void stop() {
        started = false;
        // Pending DWELL runnables are cancelled, so none of them fires after stop.
        for (Runnable r : dwellTimers.values()) handler.removeCallbacks(r);
        dwellTimers.clear();
        inside.clear();
    }

    /** Tests a fix against the geofences within the proximity radius. */
    public synchronized void evaluate(Location location) {
        if (!started) return;
        TSConfig config = TSConfig.getInstance(context);
        long proximity = config.geo().geofenceProximityRadius;
        boolean initialEntry = config.geo().geofenceInitialTriggerEntry;

        List<TSGeofence> on = new ArrayList<>();
        Map<TSGeofence, Float> active = new LinkedHashMap<>();
        Map<String, TSGeofence> activeById = new HashMap<>();
        // Reads every stored geofence from the database on each fix.
        for (TSGeofence g : getAll()) {
            float d = distance(location, g);
            // Proximity and distance are both in metres. Example: with a proximity of 1000, a
            // geofence 800 m away with radius 200 is active but not inside.
            if (d <= proximity) {
                active.put(g, d);
                activeById.put(g.getIdentifier(), g);
                // Near but not yet tracked, so it counts as switched on for this fix.
                if (!inside.containsKey(g.getIdentifier())) on.add(g);
            }
        }
        List<String> off = new ArrayList<>();
        // Iterates over a copy of the keys, because forget removes entries from the map during the
        // loop.
        for (String id : new ArrayList<>(inside.keySet())) {
            if (!activeById.containsKey(id)) {
                off.add(id);
                // The geofence is fetched before forget so that EXIT can still be reported when it
                // leaves proximity while inside. If it was outside, no EXIT fires.
                TSGeofence left = Boolean.TRUE.equals(inside.get(id)) ? get(id) : null;
                forget(id);
                // This EXIT is delivered before the geofenceschange event for the same fix.
                if (left != null && left.getNotifyOnExit()) listener.onTransition(left, ACTION_EXIT, location);
            }
        }
        if (!on.isEmpty() || !off.isEmpty()) {
            // Example: a fix that brings A near and moves B out of range emits on [A] and off [B].
            TSEventBus.get().emit(EVENT_GEOFENCESCHANGE, new GeofencesChangeEvent(on, off));
        }

        for (Map.Entry<TSGeofence, Float> entry : active.entrySet()) {
            TSGeofence g = entry.getKey();
            // The boundary counts as inside: a distance equal to the radius is inside.
            boolean now = entry.getValue() <= g.getRadius();
            // put returns the previous state, which is null when the geofence was not tracked.
            Boolean before = inside.put(g.getIdentifier(), now);
            // On the first sighting after start, after add, or after coming back into proximity,
            // ENTER fires only when the fix is already inside and geofenceInitialTriggerEntry is
            // set; otherwise the state is just recorded.
            if (before == null) {
                if (now && initialEntry) enter(g, location);
            } else if (now && !before) {
                enter(g, location);
            } else if (!now && before) {
                // Leaving cancels any pending DWELL, so it cannot fire for a visit that has ended.
                Runnable dwell = dwellTimers.remove(g.getIdentifier());
                if (dwell != null) handler.removeCallbacks(dwell);
                if (g.getNotifyOnExit()) listener.onTransition(g, ACTION_EXIT, location);
            }
        }
    }

    /**
     * Reports ENTER when notifyOnEntry is set, then schedules DWELL after loiteringDelay ms when
     * notifyOnDwell is set. DWELL is scheduled even when notifyOnEntry is false.
     */
    private void enter(TSGeofence g, Location location) {
        if (g.getNotifyOnEntry()) listener.onTransition(g, ACTION_ENTER, location);
        if (g.getNotifyOnDwell()) {
            Runnable dwell = () -> {
                // The runnable runs on the main thread, apart from evaluate's caller, so it takes
                // the manager's lock before touching the maps.
                synchronized (TSGeofenceManager.this) {
                    dwellTimers.remove(g.getIdentifier());
                    // DWELL fires only if the geofence is still inside when the delay ends. It
                    // carries the fix that entered, not the latest fix.
                    if (Boolean.TRUE.equals(inside.get(g.getIdentifier()))) listener.onTransition(g, ACTION_DWELL, location);
                }
            };
            dwellTimers.put(g.getIdentifier(), dwell);
            handler.postDelayed(dwell, g.getLoiteringDelay());
        }
    }

    /**
     * Distance in metres from the fix to the geofence centre, as computed by
     * Location.distanceBetween into the first slot of result.
     */
    private static float distance(Location location, TSGeofence g) {
        float[] result = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), g.getLatitude(), g.getLongitude(), result);
        return result[0];
    }
}
