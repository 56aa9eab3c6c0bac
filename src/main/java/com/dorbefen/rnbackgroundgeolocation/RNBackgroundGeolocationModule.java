/*
 * Bridges React Native calls to the SDK. Each bridged method turns its ReadableMap into JSON and
 * calls the BackgroundGeolocation adapter, TSConfig, TSLog or a helper. It then settles its
 * Promise from the SDK's callback, through small adapters that resolve with the config state, with
 * null, with a location or with a permission status. toMap and toArray turn the SDK's JSON back
 * into bridge maps, and the headless task service uses them too. Events reach JS through emit.
 * addListener subscribes once per event name, and removeListeners closes every subscription when
 * the count of JS listeners falls to zero.
 */
package com.dorbefen.rnbackgroundgeolocation;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSBackgroundTaskCallback;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSEmailLogCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofenceCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofencesCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetLogCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSRequestPermissionCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.http.TransistorAuthorizationToken;
import com.dorbefen.locationmanager.location.Odometer;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Sensors;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The React Native module: each method hands its JSON to the SDK and answers its promise. */
public class RNBackgroundGeolocationModule extends NativeRNBackgroundGeolocationSpec {
    /**
     * Holds one SDK subscription per event name, however many JS listeners ask for it; all of them
     * are closed together in removeListeners.
     */
    private final Map<String, AutoCloseable> subscriptions = new HashMap<>();
    /**
     * The total of JS listeners across all event names; it is read and changed only inside the
     * synchronized addListener and removeListeners.
     */
    private int listenerCount = 0;

    public RNBackgroundGeolocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    private Context context() { return getReactApplicationContext().getApplicationContext(); }
    /**
     * The singletons are fetched again from the application context on each use rather than cached
     * in this module.
     */
    private BackgroundGeolocation adapter() { return BackgroundGeolocation.getInstance(context()); }
    private TSConfig config() { return TSConfig.getInstance(context()); }

    // --- JSON in and out ---

    private static JSONObject json(ReadableMap map) { return map != null ? new JSONObject(map.toHashMap()) : new JSONObject(); }

    /**
     * Every number becomes a double, so a long above 2^53 loses precision; values of any other
     * non-JSON type fall back to their string form.
     */
    static WritableMap toMap(JSONObject json) {
        WritableMap map = Arguments.createMap();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // opt returns JSONObject.NULL for an explicit null, and that value is written as
            // putNull below.
            Object v = json.opt(key);
            if (v instanceof JSONObject) map.putMap(key, toMap((JSONObject) v));
            else if (v instanceof JSONArray) map.putArray(key, toArray((JSONArray) v));
            else if (v instanceof Boolean) map.putBoolean(key, (Boolean) v);
            else if (v instanceof Number) map.putDouble(key, ((Number) v).doubleValue());
            else if (v == null || v == JSONObject.NULL) map.putNull(key);
            else map.putString(key, String.valueOf(v));
        }
        return map;
    }

    /**
     * Applies the same per-type rules as toMap, one element at a time, recursing into nested
     * objects and arrays.
     */
    static WritableArray toArray(JSONArray json) {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < json.length(); i++) {
            Object v = json.opt(i);
            if (v instanceof JSONObject) array.pushMap(toMap((JSONObject) v));
            else if (v instanceof JSONArray) array.pushArray(toArray((JSONArray) v));
            else if (v instanceof Boolean) array.pushBoolean((Boolean) v);
            else if (v instanceof Number) array.pushDouble(((Number) v).doubleValue());
            else if (v == null || v == JSONObject.NULL) array.pushNull();
            else array.pushString(String.valueOf(v));
        }
        return array;
    }

    private WritableMap state() {
        // The odometer is added to the config's JSON, so every state answer carries it.
        JSONObject json = config().toJson(false);
        try {
            json.put("odometer", Odometer.getInstance(context()).getOdometer());
        } catch (JSONException ignore) {}
        return toMap(json);
    }

    /**
     * Used by the lifecycle calls, so JS receives the state as it is after the SDK has acted.
     */
    private TSCallback resolveState(Promise promise) {
        return new TSCallback() {
            @Override public void onSuccess() { promise.resolve(state()); }
            @Override public void onFailure(String error) { promise.reject("ERROR", error); }
        };
    }

    /**
     * For calls whose result carries no value; a failure rejects with the code "ERROR".
     */
    private static TSCallback resolveNull(Promise promise) {
        return new TSCallback() {
            @Override public void onSuccess() { promise.resolve(null); }
            @Override public void onFailure(String error) { promise.reject("ERROR", error); }
        };
    }

    private static TSLocationCallback resolveLocation(Promise promise) {
        return new TSLocationCallback() {
            @Override public void onLocation(LocationEvent event) { promise.resolve(toMap(event.toJson())); }
            // The numeric error code becomes the rejection code, e.g. code 1 gives code "1" and
            // the message "Location error 1".
            @Override public void onError(Integer code) { promise.reject(String.valueOf(code), "Location error " + code); }
        };
    }

    // --- lifecycle and config ---

    @Override public void configure(ReadableMap config, Promise promise) { ready(config, promise); }

    @Override public void ready(ReadableMap config, Promise promise) {
        // The config is merged before ready runs, so ready sees the new values.
        config().updateWithJSONObject(json(config));
        adapter().ready(resolveState(promise));
    }

    @Override public void setConfig(ReadableMap config, Promise promise) {
        // Merges without calling the adapter; the resolved state reflects the merged config.
        config().updateWithJSONObject(json(config));
        promise.resolve(state());
    }

    @Override public void reset(ReadableMap config, Promise promise) {
        // Resets first, then merges the given config on top; a null map leaves the reset values.
        config().reset();
        if (config != null) config().updateWithJSONObject(json(config));
        promise.resolve(state());
    }

    @Override public void start(Promise promise) { adapter().start(resolveState(promise)); }
    @Override public void stop(Promise promise) { adapter().stop(resolveState(promise)); }
    @Override public void startGeofences(Promise promise) { adapter().startGeofences(resolveState(promise)); }
    @Override public void startSchedule(Promise promise) { adapter().startSchedule(resolveState(promise)); }
    @Override public void stopSchedule(Promise promise) { adapter().stopSchedule(resolveState(promise)); }
    @Override public void getState(Promise promise) { promise.resolve(state()); }

    // --- positions ---

    private TSCurrentPositionRequest.Builder request(ReadableMap options) {
        JSONObject o = json(options);
        // When the keys are absent the defaults are timeout 0, persist true and interval 1000 ms.
        TSCurrentPositionRequest.Builder builder = new TSCurrentPositionRequest.Builder(context())
                .setTimeout(o.optInt("timeout", 0))
                .setPersist(o.optBoolean("persist", true))
                .setInterval(o.optLong("interval", 1000L));
        if (o.optJSONObject("extras") != null) builder.setExtras(o.optJSONObject("extras"));
        return builder;
    }

    @Override public void getCurrentPosition(ReadableMap options, Promise promise) {
        adapter().getCurrentPosition(request(options).setCallback(resolveLocation(promise)).build());
    }

    @Override public void watchPosition(ReadableMap options, Promise promise) {
        // The promise resolves at once. Each later fix or error goes to JS as a "watchposition"
        // event, and an error is sent as {error: code}.
        adapter().watchPosition(request(options).build(), new TSLocationCallback() {
            @Override public void onLocation(LocationEvent event) { emit("watchposition", toMap(event.toJson())); }
            @Override public void onError(Integer code) { emit("watchposition", toMap(errorJson(code))); }
        });
        promise.resolve(null);
    }

    private static JSONObject errorJson(Integer code) {
        JSONObject json = new JSONObject();
        // For an Integer, put cannot throw; a null code removes the key, leaving an empty object.
        try { json.put("error", code); } catch (JSONException ignore) {}
        return json;
    }

    @Override public void stopWatchPosition(double requestId, Promise promise) { adapter().stopWatchPosition(resolveNull(promise)); }
    @Override public void changePace(boolean isMoving, Promise promise) { adapter().changePace(isMoving, resolveNull(promise)); }
    @Override public void getOdometer(Promise promise) { promise.resolve(adapter().getOdometer()); }
    /**
     * Resolves with the location that the adapter reports after setting the value.
     */
    @Override public void setOdometer(double value, Promise promise) { adapter().setOdometer(value, resolveLocation(promise)); }

    // --- geofences ---

    @Override public void addGeofence(ReadableMap config, Promise promise) {
        try {
            // Parse errors and invalid arguments from fromJson become rejections instead of
            // escaping the bridge call.
            adapter().addGeofence(TSGeofence.fromJson(json(config)), resolveNull(promise));
        } catch (JSONException | IllegalArgumentException e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @Override public void addGeofences(ReadableArray config, Promise promise) {
        try {
            List<TSGeofence> list = new ArrayList<>();
            // toArrayList gives plain lists and maps that JSONArray can wrap. One bad entry
            // rejects the whole batch before the adapter is called.
            JSONArray array = new JSONArray(config.toArrayList());
            for (int i = 0; i < array.length(); i++) list.add(TSGeofence.fromJson(array.getJSONObject(i)));
            adapter().addGeofences(list, resolveNull(promise));
        } catch (JSONException | IllegalArgumentException e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @Override public void removeGeofence(String identifier, Promise promise) { adapter().removeGeofence(identifier, resolveNull(promise)); }
    @Override public void removeGeofences(Promise promise) { adapter().removeGeofences(resolveNull(promise)); }

    @Override public void getGeofence(String identifier, Promise promise) {
        adapter().getGeofence(identifier, new TSGetGeofenceCallback() {
            @Override public void onSuccess(TSGeofence geofence) { promise.resolve(toMap(geofence.toJson())); }
            @Override public void onFailure(String error) { promise.reject("ERROR", error); }
        });
    }

    @Override public void getGeofences(Promise promise) {
        adapter().getGeofences(new TSGetGeofencesCallback() {
            @Override public void onSuccess(List<TSGeofence> geofences) {
                JSONArray array = new JSONArray();
                for (TSGeofence g : geofences) array.put(g.toJson());
                promise.resolve(toArray(array));
            }
            @Override public void onFailure(String error) { promise.reject("ERROR", error); }
        });
    }

    @Override public void geofenceExists(String identifier, Promise promise) {
        adapter().geofenceExists(identifier, promise::resolve);
    }

    // --- stored locations and sync ---

    @Override public void insertLocation(ReadableMap params, Promise promise) {
        JSONObject json = json(params);
        // A uuid given by the caller is kept; otherwise a random one is made and returned, so JS
        // can later remove the row with destroyLocation.
        String uuid = json.optString("uuid", UUID.randomUUID().toString());
        // The full params JSON is stored along with the uuid and the current time.
        if (adapter().getLocationStore().insert(new LocationModel(0, uuid, System.currentTimeMillis(), json))) promise.resolve(uuid);
        else promise.reject("ERROR", "insertLocation failed");
    }

    @Override public void getLocations(Promise promise) {
        JSONArray array = new JSONArray();
        // Returns each stored record's own JSON unchanged, in the order the store gives them.
        for (LocationModel l : adapter().getLocationStore().getAll()) array.put(l.json);
        promise.resolve(toArray(array));
    }

    @Override public void getCount(Promise promise) { promise.resolve(adapter().getLocationStore().count()); }
    @Override public void destroyLocations(Promise promise) { promise.resolve(adapter().getLocationStore().clear()); }
    /**
     * Does the same as destroyLocations.
     */
    @Override public void clearDatabase(Promise promise) { destroyLocations(promise); }
    @Override public void destroyLocation(String uuid, Promise promise) { promise.resolve(adapter().getLocationStore().delete(uuid)); }
    @Override public void sync(Promise promise) { adapter().sync(resolveNull(promise)); }

    // --- log ---

    private static SQLQuery query(ReadableMap map) {
        JSONObject q = json(map);
        // Missing keys give ascending order and a limit of 0.
        SQLQuery query = SQLQuery.create().setOrder(q.optInt("order", SQLQuery.ORDER_ASC)).setLimit(q.optInt("limit", 0));
        // start and end are set only when positive, so 0 or a missing value leaves that bound
        // open.
        if (q.optLong("start", 0) > 0) query.setStart(q.optLong("start"));
        if (q.optLong("end", 0) > 0) query.setEnd(q.optLong("end"));
        return query;
    }

    @Override public void getLog(ReadableMap query, Promise promise) {
        TSLog.getLog(query(query), new TSGetLogCallback() {
            @Override public void onSuccess(String log) { promise.resolve(log); }
            @Override public void onFailure(String error) { promise.reject("ERROR", error); }
        });
    }

    @Override public void destroyLog(Promise promise) { TSLog.destroyLog(resolveNull(promise)); }

    @Override public void log(String level, String message, Promise promise) {
        // Any level other than error, warn or info, "debug" included, logs at DEBUG; a null level
        // throws from the switch.
        switch (level) {
            case "error": TSLog.logger.error(message); break;
            case "warn": TSLog.logger.warn(message); break;
            case "info": TSLog.logger.info(message); break;
            default: TSLog.logger.debug(message);
        }
        promise.resolve(null);
    }

    @Override public void emailLog(String email, ReadableMap config, Promise promise) {
        // emailLog starts an activity, so it needs the current Activity; without one the promise
        // is rejected before any file is written.
        if (getCurrentActivity() == null) {
            promise.reject("ERROR", "emailLog needs a foreground Activity");
            return;
        }
        TSLog.emailLog(getCurrentActivity(), email, query(config), new TSEmailLogCallback() {
            @Override public void onSuccess() { promise.resolve(null); }
            @Override public void onFailure(String error) { promise.reject("ERROR", error); }
        });
    }

    @Override public void uploadLog(String url, ReadableMap config, Promise promise) {
        // The promise settles on the upload executor's thread, once the POST has finished.
        TSLog.uploadLog(context(), url, query(config), resolveNull(promise));
    }

    // --- device ---

    @Override public void getProviderState(Promise promise) { promise.resolve(toMap(adapter().getProviderState().toJson())); }

    @Override public void getSensors(Promise promise) {
        Sensors sensors = Sensors.getInstance(context());
        WritableMap map = Arguments.createMap();
        map.putString("platform", "android");
        map.putBoolean("accelerometer", sensors.hasAccelerometer());
        map.putBoolean("gyroscope", sensors.hasGyroscope());
        map.putBoolean("magnetometer", sensors.hasMagnetometer());
        map.putBoolean("significant_motion", sensors.hasSignificantMotion());
        promise.resolve(map);
    }

    @Override public void getDeviceInfo(Promise promise) {
        WritableMap map = Arguments.createMap();
        map.putString("model", Build.MODEL);
        map.putString("manufacturer", Build.MANUFACTURER);
        map.putString("version", Build.VERSION.RELEASE);
        map.putString("platform", "android");
        map.putString("framework", "ReactNative");
        promise.resolve(map);
    }

    /** The settings screen of {@code config.action} on this device, or null (the promise rejected) when it has none. */
    private Intent settingsScreen(ReadableMap config, Promise promise) {
        String action = config != null && config.hasKey("action") ? config.getString("action") : null;
        // FLAG_ACTIVITY_NEW_TASK is needed because showSettings starts the screen from the
        // application context, not from an Activity.
        Intent intent = "IGNORE_BATTERY_OPTIMIZATIONS".equals(action)
                ? new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : null;
        // Only IGNORE_BATTERY_OPTIMIZATIONS maps to a screen, and only when an activity on the
        // device handles it; every other action rejects.
        if (intent != null && intent.resolveActivity(context().getPackageManager()) != null) return intent;
        promise.reject("ERROR", "No settings screen for action " + action + " on this device");
        return null;
    }

    @Override public void requestSettings(ReadableMap config, Promise promise) {
        // A null return means settingsScreen has already rejected the promise, so this returns
        // without settling it a second time.
        if (settingsScreen(config, promise) == null) return;
        WritableMap map = Arguments.createMap();
        map.putString("action", config.getString("action"));
        map.putString("manufacturer", Build.MANUFACTURER);
        map.putString("model", Build.MODEL);
        map.putString("version", Build.VERSION.RELEASE);
        promise.resolve(map);
    }

    @Override public void showSettings(ReadableMap config, Promise promise) {
        Intent intent = settingsScreen(config, promise);
        if (intent == null) return;
        context().startActivity(intent);
        // Resolves true once the screen has been started.
        promise.resolve(true);
    }

    @Override public void playSound(String name, Promise promise) {
        int tone;
        // A numeric name is used as the tone id, and any other name, such as "beep", falls back to
        // TONE_PROP_BEEP.
        try { tone = Integer.parseInt(name); } catch (NumberFormatException e) { tone = ToneGenerator.TONE_PROP_BEEP; }
        adapter().startTone(tone);
        promise.resolve(null);
    }

    private static TSRequestPermissionCallback resolveStatus(Promise promise) {
        return new TSRequestPermissionCallback() {
            @Override public void onSuccess(int status) { promise.resolve(status); }
            // A refused permission rejects with the status number as its code.
            @Override public void onFailure(int status) { promise.reject(String.valueOf(status), "Permission status " + status); }
        };
    }

    @Override public void requestPermission(Promise promise) { adapter().requestPermission(resolveStatus(promise)); }

    @Override public void requestTemporaryFullAccuracy(String purposeKey, Promise promise) {
        adapter().requestTemporaryFullAccuracy(purposeKey, resolveStatus(promise));
    }

    @Override public void isPowerSaveMode(Promise promise) { promise.resolve(adapter().isPowerSaveMode()); }

    @Override public void isIgnoringBatteryOptimizations(Promise promise) {
        PowerManager pm = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager answers false.
        promise.resolve(pm != null && pm.isIgnoringBatteryOptimizations(context().getPackageName()));
    }

    // --- background tasks ---

    @Override public void beginBackgroundTask(Promise promise) {
        adapter().startBackgroundTask(new TSBackgroundTaskCallback() {
            // The promise resolves with the task id. A later cancellation is sent as a
            // "backgroundtaskcancel" event instead, since the promise has already been settled.
            @Override public void onStart(int taskId) { promise.resolve(taskId); }
            @Override public void onCancel(int taskId) { emit("backgroundtaskcancel", taskId); }
        });
    }

    @Override public void finish(double taskId, Promise promise) {
        // JS numbers arrive as doubles, and the cast drops any fractional part.
        adapter().stopBackgroundTask((int) taskId);
        promise.resolve((int) taskId);
    }

    @Override public void finishHeadlessTask(double taskId, Promise promise) {
        // Ends the task in React Native's headless task context, not among the SDK's background
        // tasks.
        HeadlessJsTaskContext.getInstance(getReactApplicationContext()).finishTask((int) taskId);
        promise.resolve((int) taskId);
    }

    // --- Transistor token ---

    @Override public void getTransistorToken(String orgName, String username, String nodeUrl, Promise promise) {
        // Resolves with the access and refresh tokens, the expiry and the url the caller passed
        // in.
        TransistorAuthorizationToken.findOrCreate(context(), orgName, username, nodeUrl, new TransistorAuthorizationToken.Callback() {
            @Override public void onSuccess(TransistorAuthorizationToken token) {
                WritableMap map = Arguments.createMap();
                map.putString("accessToken", token.getAccessToken());
                map.putString("refreshToken", token.getRefreshToken());
                map.putDouble("expires", token.getExpires());
                map.putString("url", nodeUrl);
                promise.resolve(map);
            }
            @Override public void onFailure(String error) { promise.reject("ERROR", error); }
        });
    }

    @Override public void destroyTransistorToken(String nodeUrl, Promise promise) {
        TransistorAuthorizationToken.destroyTokenForUrl(context(), nodeUrl, resolveNull(promise));
    }

    // --- events to JS ---

    @Override public void registerPlugin(String namespace) {}

    /**
     * Every call is counted, even for an event name that is already subscribed, so the count
     * matches the totals JS passes to removeListeners.
     */
    @Override public synchronized void addListener(String eventName) {
        listenerCount++;
        if (subscriptions.containsKey(eventName)) return;
        // The subscription converts each SDK event with payload and emits it under the same name.
        subscriptions.put(eventName, adapter().on(eventName, event -> emit(eventName, payload(event))));
    }

    @Override public synchronized void removeListeners(double count) {
        // The count is clamped at 0. Subscriptions close only when it reaches 0, and then all of
        // them at once. Example: adding "location" and then "motionchange" and removing 1 leaves a
        // count of 1, so both stay open.
        listenerCount = Math.max(0, listenerCount - (int) count);
        if (listenerCount > 0) return;
        for (AutoCloseable s : subscriptions.values()) {
            // Close errors are ignored, so one failing subscription does not stop the others from
            // closing.
            try { s.close(); } catch (Exception ignore) {}
        }
        subscriptions.clear();
    }

    private void emit(String eventName, Object data) {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }

    /** An SDK event as JS sees it. */
    private static Object payload(Object event) {
        Object json = BackgroundGeolocation.toJson(event);
        // JSON objects become bridge maps; any other value that toJson returns is passed to emit
        // unchanged.
        return json instanceof JSONObject ? toMap((JSONObject) json) : json;
    }
}
