/*
 * Keeps the SDK configuration as one ConfigState plus a RuntimeState of tracking flags, shared per
 * application context through getInstance. The constructor rebuilds both from SharedPreferences:
 * the config from a JSON string run through the same apply path as updateWithJSONObject, the flags
 * from separate keys. Config changes go edit, then commit, which swaps the state, writes it with
 * persist and calls each listener; reset does the same with defaults. Runtime setters swap the
 * runtime value and store it under its own key. toJson merges both for export.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.config.edit.AbstractGroupEditor;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.io.JsonIO;
import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.config.state.AuthState;
import com.dorbefen.locationmanager.config.state.ConfigState;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.config.state.LoggerState;
import com.dorbefen.locationmanager.config.state.PersistenceState;
import com.dorbefen.locationmanager.config.state.RuntimeState;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's configuration, one per application: the current {@link ConfigState} and the
 * {@link RuntimeState}, both kept in SharedPreferences so that they survive a new instance.
 */
public final class TSConfig {
    /**
     * One preferences file holds both the config JSON under KEY_CONFIG and each runtime flag under
     * its own key.
     */
    public static final String PREFS_NAME = "TSLocationManager";
    public static final String KEY_CONFIG = "config";

    /** Told after each commit. */
    public interface Listener { void onChange(TSConfig config); }

    /**
     * Volatile so the unlocked read in getInstance sees a fully published instance.
     */
    private static volatile TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Copy-on-write, so commit and reset can loop over listeners while one is added or removed,
     * even from inside onChange.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Both are replaced whole under the instance lock but read without it; volatile makes each new
     * reference visible to readers.
     */
    private volatile ConfigState state;
    private volatile RuntimeState runtime;

    private TSConfig(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults come first, so an absent or unreadable stored config still leaves a usable
        // state.
        this.state = defaults();
        String saved = prefs.getString(KEY_CONFIG, null);
        if (saved != null) {
            try {
                // state is reassigned only after build returns, so an exception in parsing or
                // apply keeps the defaults and is only logged.
                Editor editor = new Editor(this, state, Editor.Source.HYDRATE);
                apply(editor, new JSONObject(saved));
                state = editor.build();
            } catch (Exception e) {
                android.util.Log.w(TSLog.TAG, "TSConfig: stored config unreadable: " + e);
            }
        }
        // Each flag falls back to its RuntimeState default when its key is missing; isFirstBoot is
        // true only while the isFirstBoot key has never been written, and didDeviceReboot is never
        // read from storage.
        RuntimeState d = RuntimeState.defaults();
        runtime = new RuntimeState(
                prefs.getBoolean("enabled", d.enabled),
                prefs.getInt("trackingMode", d.trackingMode),
                prefs.getBoolean("didShowBackgroundPermissionRationale", d.didShowBackgroundPermissionRationale),
                prefs.getBoolean("schedulerEnabled", d.schedulerEnabled),
                prefs.getBoolean("heartbeatEnabled", d.heartbeatEnabled),
                prefs.getFloat("odometer", d.odometer),
                !prefs.contains("isFirstBoot"),
                d.didDeviceReboot,
                prefs.getBoolean("useCLLocationAccuracy", d.useCLLocationAccuracy),
                prefs.getBoolean("isMoving", d.isMoving));
        // Written after the read above, so only an instance built before this key exists reports a
        // first boot.
        prefs.edit().putBoolean("isFirstBoot", false).apply();
    }

    public static TSConfig getInstance(Context context) {
        // Keyed on the application context: any Activity or Service of the same app gets the
        // cached instance, while a different application context object replaces it.
        Context app = context.getApplicationContext();
        TSConfig config = instance;
        // Double-checked: the unlocked read skips the lock once the instance matches, and the
        // check repeats inside because another thread may have built it meanwhile.
        if (config == null || config.context != app) {
            synchronized (TSConfig.class) {
                if (instance == null || instance.context != app) instance = new TSConfig(app);
                config = instance;
            }
            TSLog.init(app);
        }
        return config;
    }

    /** The instance, if one was made. */
    public static TSConfig current() { return instance; }

    private static ConfigState defaults() {
        // The same seven-null state is the constructor's starting point and what reset restores.
        return new ConfigState(null, null, null, null, null, null, null);
    }

    // --- editing ---

    public Editor edit() { return new Editor(this, state); }

    /**
     * Synchronized with reset and the runtime setters, so builds and writes never interleave;
     * listeners run on the committing thread while the lock is held.
     */
    public synchronized void commit(Editor editor) {
        state = editor.build();
        persist();
        for (Listener l : listeners) l.onChange(this);
    }

    /** Applies a JSON config: flat keys, and group objects ({@code "geolocation": {...}}). */
    public void updateWithJSONObject(JSONObject json) {
        Editor editor = edit();
        apply(editor, json);
        editor.commit();
    }

    /**
     * For each top-level key, a FieldIndex flat field is set directly unless it is marked nested
     * and also names a group; then, or for a plain group name, a JSON object value is spread into
     * that group's editor key by key. Unknown keys and group names with non-object values are
     * dropped silently.
     */
    private static void apply(Editor editor, JSONObject json) {
        FieldIndex index = FieldIndex.get();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = json.opt(key);
            FieldIndex.Meta meta = index.byFlat.get(key);
            AbstractGroupEditor<?> group = groupEditor(editor, key);
            if (meta != null && !(meta.isNested && group != null)) {
                index.setOnEditor(editor, meta, value);
            } else if (group != null && value instanceof JSONObject) {
                JSONObject groupJson = (JSONObject) value;
                for (Iterator<String> g = groupJson.keys(); g.hasNext(); ) {
                    String k = g.next();
                    group.put(k, groupJson.opt(k));
                }
            }
        }
    }

    /**
     * Any other name returns null, which sends apply down the flat route or drops the key.
     */
    private static AbstractGroupEditor<?> groupEditor(Editor editor, String name) {
        switch (name) {
            case "http": return editor.http();
            case "geolocation": return editor.geo();
            case "activity": return editor.activity();
            case "persistence": return editor.persistence();
            case "app": return editor.app();
            case "logger": return editor.logger();
            case "authorization": return editor.auth();
            default: return null;
        }
    }

    /** Back to the default config; the runtime state stays. */
    public synchronized void reset() {
        // Runtime is untouched, so enabled, trackingMode and the other flags survive the reset.
        state = defaults();
        persist();
        for (Listener l : listeners) l.onChange(this);
    }

    private void persist() {
        // The flat form has no keys for the authorization group and the location filter: they go as groups.
        JSONObject json = JsonIO.flat(FieldIndex.get(), state, false);
        JSONObject compound = JsonIO.compound(FieldIndex.get(), state, false);
        try {
            // org.json's put with null removes the key, so a missing authorization group leaves no
            // entry and a missing filter leaves geolocation as an empty object; a JSONException is
            // swallowed so the flat keys are still saved.
            json.put("authorization", compound.optJSONObject("authorization"));
            JSONObject geo = compound.optJSONObject("geolocation");
            json.put("geolocation", new JSONObject().put("filter", geo != null ? geo.opt("filter") : null));
        } catch (JSONException ignore) {}
        // The write is queued asynchronously; readers already see the new state in memory.
        prefs.edit().putString(KEY_CONFIG, json.toString()).apply();
    }

    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }

    // --- groups ---

    public ConfigState getState() { return state; }
    public HttpState http() { return state.http; }
    public GeoState geo() { return state.geo; }
    public ActivityState activity() { return state.activity; }
    public PersistenceState persistence() { return state.persistence; }
    public AppState app() { return state.app; }
    public LoggerState logger() { return state.logger; }
    public AuthState auth() { return state.auth; }

    // --- runtime ---

    public boolean getEnabled() { return runtime.enabled; }
    public boolean getIsMoving() { return runtime.isMoving; }
    public int getTrackingMode() { return runtime.trackingMode; }
    public boolean getSchedulerEnabled() { return runtime.schedulerEnabled; }
    public boolean getDidDeviceReboot() { return runtime.didDeviceReboot; }
    public boolean isFirstBoot() { return runtime.isFirstBoot; }
    public boolean isLocationTrackingMode() { return runtime.trackingMode == GeoState.TRACKING_MODE_LOCATION; }

    /**
     * Each setter replaces runtime through its with* copy and stores the value under the key the
     * constructor reads, so it survives a new instance.
     */
    public synchronized void setEnabled(boolean value) { runtime = runtime.withEnabled(value); prefs.edit().putBoolean("enabled", value).apply(); }
    public synchronized void setIsMoving(boolean value) { runtime = runtime.withIsMoving(value); prefs.edit().putBoolean("isMoving", value).apply(); }
    public synchronized void setTrackingMode(int value) { runtime = runtime.withTrackingMode(value); prefs.edit().putInt("trackingMode", value).apply(); }
    /**
     * Memory only: no key is written, so a new instance starts this flag from its default.
     */
    public synchronized void setDidDeviceReboot(boolean value) { runtime = runtime.withDidDeviceReboot(value); }
    public synchronized void setSchedulerEnabled(boolean value) { runtime = runtime.withSchedulerEnabled(value); prefs.edit().putBoolean("schedulerEnabled", value).apply(); }

    // --- export ---

    public JSONObject toJson(boolean redact) {
        // Compound config, redacted on request, plus six runtime flags at top level; odometer and
        // the other stored flags are not included.
        JSONObject json = JsonIO.compound(FieldIndex.get(), state, redact);
        JsonIO.putJsonValue(json, "enabled", runtime.enabled);
        JsonIO.putJsonValue(json, "isMoving", runtime.isMoving);
        JsonIO.putJsonValue(json, "trackingMode", runtime.trackingMode);
        JsonIO.putJsonValue(json, "schedulerEnabled", runtime.schedulerEnabled);
        JsonIO.putJsonValue(json, "isFirstBoot", runtime.isFirstBoot);
        JsonIO.putJsonValue(json, "didDeviceReboot", runtime.didDeviceReboot);
        return json;
    }

    public Map<String, Object> toMap(boolean redact) { return Util.toMapUnchecked(toJson(redact)); }
}
