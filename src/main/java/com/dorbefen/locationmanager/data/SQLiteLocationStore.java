/*
 * Keeps location records in the locations table of the shared TSDatabase. It reads the persistence
 * settings from TSConfig on each call, so changed settings take effect without building a new
 * store. insertLocation filters a fix by persistMode, merges the configured extras into its JSON,
 * can rewrite it through a template, then inserts it and prunes by age and count. All reads go
 * through one private query helper, which orders by id and skips rows whose JSON does not parse.
 * The database is reached through db() on every call, so unlock and close have no work to do.
 */
package com.dorbefen.locationmanager.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.io.JsonIO;
import com.dorbefen.locationmanager.config.state.PersistenceState;
import com.dorbefen.locationmanager.internal.LocationStore;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** {@link LocationStore} on the SDK's SQLite database, under the {@code persistence.*} settings. */
public final class SQLiteLocationStore implements LocationStore {
    /**
     * Matches a tag such as <%= latitude %>, with optional whitespace around a word-character
     * name; the name becomes group 1.
     */
    private static final Pattern TAG = Pattern.compile("<%=\\s*(\\w+)\\s*%>");

    private final Context context;

    public SQLiteLocationStore(Context context) {
        // Only the application context is kept, so the store does not hold on to any Activity
        // passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * TSDatabase.getInstance returns the per-application helper, and SQLiteOpenHelper hands back
     * its already open database, so repeated calls share one connection.
     */
    private SQLiteDatabase db() { return TSDatabase.getInstance(context).getWritableDatabase(); }

    private PersistenceState settings() { return TSConfig.getInstance(context).persistence(); }

    @Override public boolean unlock() { return true; }

    @Override public void close() {}

    @Override public boolean clear() {
        // A null where clause deletes every row; the method returns true however many rows were
        // removed.
        db().delete(TSDatabase.TABLE_LOCATIONS, null, null);
        return true;
    }

    @Override public int count() {
        // queryNumEntries returns a long, and the cast to int assumes fewer than 2^31 rows.
        return (int) android.database.DatabaseUtils.queryNumEntries(db(), TSDatabase.TABLE_LOCATIONS);
    }

    @Override public LocationModel first() {
        // Returns the lowest id whatever locationsOrderDirection says, and null when the table is
        // empty.
        List<LocationModel> list = query("id ASC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    @Override public boolean insert(LocationModel location) {
        ContentValues values = new ContentValues();
        values.put("uuid", location.uuid);
        values.put("timestamp", location.timestamp);
        values.put("json", location.json.toString());
        // SQLiteDatabase.insert returns -1 on failure, so any other row id means success. The
        // model's id is not written, and AUTOINCREMENT assigns one.
        return db().insert(TSDatabase.TABLE_LOCATIONS, null, values) != -1;
    }

    /** Stores the fix if {@code persistMode} allows it, with the configured extras and template. */
    @Override public boolean insertLocation(TSLocation tsLocation) {
        PersistenceState p = settings();
        boolean isGeofence = tsLocation.geofence != null;
        // Nothing is stored, and false is returned, when persistMode is NONE, when LOCATION mode
        // gets a geofence fix, or when GEOFENCE mode gets a plain fix. A fix counts as a geofence
        // fix when its geofence field is set.
        if (p.persistMode == PersistenceState.PERSIST_MODE_NONE
                || (p.persistMode == PersistenceState.PERSIST_MODE_LOCATION && isGeofence)
                || (p.persistMode == PersistenceState.PERSIST_MODE_GEOFENCE && !isGeofence)) {
            return false;
        }
        JSONObject json = tsLocation.toJson();
        try {
            // Configured extras are merged with any extras the fix already carries. A fresh object
            // is used when the fix has none.
            if (p.extras != null && p.extras.length() > 0) {
                JSONObject own = json.optJSONObject("extras");
                json.put("extras", JsonIO.merge(own != null ? own : new JSONObject(), p.extras));
            }
            String template = isGeofence ? p.geofenceTemplate : p.locationTemplate;
            // The rendered template must itself parse as JSON. It replaces the whole record, so
            // fields the template does not name are dropped.
            if (template != null && !template.isEmpty()) json = new JSONObject(render(template, json));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Location template error: " + e.getMessage()));
        }
        // The row timestamp is the platform fix time in ms since epoch, which prune compares
        // against its cutoff.
        boolean ok = insert(new LocationModel(0, tsLocation.uuid, tsLocation.location.getTime(), json));
        // Pruning runs after the insert, so the new row counts toward maxRecordsToPersist. It runs
        // even when the insert failed.
        prune(p);
        return ok;
    }

    /** Replaces each {@code <%= name %>} with that field of the record, or of its coords, activity, battery or geofence. */
    static String render(String template, JSONObject json) {
        // Example: the template {"lat":<%= latitude %>,"e":<%= event %>}, with coords.latitude
        // 45.5 and event "motion", renders {"lat":45.5,"e":"motion"}. Strings are quoted by
        // JSONObject.quote, other values are printed with String.valueOf, and names that are not
        // found become null.
        Matcher m = TAG.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Object value = lookup(json, m.group(1));
            String text = (value == null) ? "null" : (value instanceof String) ? JSONObject.quote((String) value) : String.valueOf(value);
            // quoteReplacement stops $ and backslash in a value from being read as group
            // references by appendReplacement.
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * A top-level key is used first. Otherwise the first of coords, activity, battery and geofence
     * that has the name supplies it, so a name found in two groups resolves to the earlier group.
     * Returns null when none has it.
     */
    private static Object lookup(JSONObject json, String name) {
        if (json.has(name)) return json.opt(name);
        for (String group : new String[]{"coords", "activity", "battery", "geofence"}) {
            JSONObject g = json.optJSONObject(group);
            if (g != null && g.has(name)) return g.opt(name);
        }
        return null;
    }

    private void prune(PersistenceState p) {
        if (p.maxDaysToPersist > 0) {
            // The cutoff is maxDaysToPersist days before now; for example, 2 days is 172,800,000
            // ms. The 24L keeps the product in long arithmetic.
            long cutoff = System.currentTimeMillis() - p.maxDaysToPersist * 24L * 3600L * 1000L;
            db().delete(TSDatabase.TABLE_LOCATIONS, "timestamp < ?", new String[]{String.valueOf(cutoff)});
        }
        // The count trim runs after the age delete, so it only counts rows that survived the age
        // limit.
        if (p.maxRecordsToPersist > 0) trimTo(p.maxRecordsToPersist);
    }

    @Override public void insertAll(List<LocationModel> locations) {
        for (LocationModel l : locations) insert(l);
    }

    @Override public boolean delete(LocationModel location) {
        // Deletes by row id, so a model built with id 0 before insertion matches no row and the
        // result is false.
        return db().delete(TSDatabase.TABLE_LOCATIONS, "id = ?", new String[]{String.valueOf(location.id)}) > 0;
    }

    /** Deletes the record with that uuid. */
    public boolean delete(String uuid) {
        // Removes every row carrying that uuid; returns true if at least one row went.
        return db().delete(TSDatabase.TABLE_LOCATIONS, "uuid = ?", new String[]{uuid}) > 0;
    }

    @Override public boolean deleteAll(List<LocationModel> locations) {
        boolean all = true;
        // &= does not short-circuit, so every record is tried, and the result is false if any one
        // record matched no row.
        for (LocationModel l : locations) all &= delete(l);
        return all;
    }

    @Override public List<LocationModel> getAll() {
        return query(order(), null);
    }

    @Override public List<LocationModel> getRecent(Integer max) {
        // A null, zero or negative max means no limit.
        return query(order(), (max != null && max > 0) ? String.valueOf(max) : null);
    }

    private String order() {
        // Any value other than DESC (compared ignoring case), including null, gives oldest first.
        return "DESC".equalsIgnoreCase(settings().locationsOrderDirection) ? "id DESC" : "id ASC";
    }

    private List<LocationModel> query(String orderBy, String limit) {
        List<LocationModel> list = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor c = db().query(TSDatabase.TABLE_LOCATIONS, new String[]{"id", "uuid", "timestamp", "json"},
                null, null, null, null, orderBy, limit)) {
            while (c.moveToNext()) {
                try {
                    // Columns are read by position, in the projection order id, uuid, timestamp,
                    // json.
                    list.add(new LocationModel(c.getLong(0), c.getString(1), c.getLong(2), new JSONObject(c.getString(3))));
                } catch (JSONException e) {
                    // A row whose json does not parse is logged and skipped, so the list can be
                    // shorter than count().
                    TSLog.logger.warn(TSLog.warn("Unreadable location record " + c.getLong(0)));
                }
            }
        }
        return list;
    }

    @Override public String exportJson(JSONObject config) {
        JSONArray array = new JSONArray();
        // Writes each record's stored JSON in the order getAll returns them.
        for (LocationModel l : getAll()) array.put(l.json);
        return array.toString();
    }

    /** Keeps the newest {@code max} records. */
    @Override public void trimTo(int max) {
        // Keeps the max highest ids; for example, max 3 over ids 1 to 5 deletes 1 and 2. A
        // negative max is clamped to 0, which empties the table.
        db().execSQL("DELETE FROM " + TSDatabase.TABLE_LOCATIONS + " WHERE id NOT IN (SELECT id FROM "
                + TSDatabase.TABLE_LOCATIONS + " ORDER BY id DESC LIMIT " + Math.max(0, max) + ")");
    }
}
