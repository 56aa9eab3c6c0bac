/*
 * Declares the JavaScript-facing surface of the React Native module named RNBackgroundGeolocation
 * as abstract methods that a concrete subclass implements. Each @ReactMethod is exposed to
 * JavaScript. Most report their result or error through the Promise argument, while
 * registerPlugin, addListener and removeListeners return nothing to the caller. Implementing
 * TurboModule lets React Native's TurboModule system load the module as well as the bridge.
 */
package com.dorbefen.rnbackgroundgeolocation;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Subclasses must implement every method below; the class adds no behavior beyond the module name.
 */
public abstract class NativeRNBackgroundGeolocationSpec extends ReactContextBaseJavaModule implements TurboModule {

    public static final String NAME = "RNBackgroundGeolocation";

    public NativeRNBackgroundGeolocationSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * JavaScript looks the module up by this name, so changing NAME breaks every JavaScript
     * caller.
     */
    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Implementations must settle the promise once, with resolve or reject, or the JavaScript
     * caller's await never completes.
     */
    @ReactMethod
    public abstract void configure(ReadableMap config, Promise promise);

    @ReactMethod
    public abstract void ready(ReadableMap config, Promise promise);

    @ReactMethod
    public abstract void start(Promise promise);

    @ReactMethod
    public abstract void stop(Promise promise);

    @ReactMethod
    public abstract void getState(Promise promise);

    @ReactMethod
    public abstract void getCurrentPosition(ReadableMap options, Promise promise);

    @ReactMethod
    public abstract void watchPosition(ReadableMap options, Promise promise);

    /**
     * JavaScript numbers cross the bridge as double, so ids arrive as doubles; an id of 5 arrives
     * as 5.0 and must be converted back before lookup.
     */
    @ReactMethod
    public abstract void stopWatchPosition(double requestId, Promise promise);

    @ReactMethod
    public abstract void changePace(boolean isMoving, Promise promise);

    @ReactMethod
    public abstract void getOdometer(Promise promise);

    /**
     * The value also arrives as a double, so fractional values pass through unchanged.
     */
    @ReactMethod
    public abstract void setOdometer(double value, Promise promise);

    @ReactMethod
    public abstract void addGeofence(ReadableMap config, Promise promise);

    @ReactMethod
    public abstract void addGeofences(ReadableArray config, Promise promise);

    @ReactMethod
    public abstract void removeGeofence(String identifier, Promise promise);

    @ReactMethod
    public abstract void removeGeofences(Promise promise);

    @ReactMethod
    public abstract void getGeofence(String identifier, Promise promise);

    @ReactMethod
    public abstract void getGeofences(Promise promise);

    @ReactMethod
    public abstract void geofenceExists(String identifier, Promise promise);

    @ReactMethod
    public abstract void startGeofences(Promise promise);

    @ReactMethod
    public abstract void insertLocation(ReadableMap params, Promise promise);

    @ReactMethod
    public abstract void getLocations(Promise promise);

    @ReactMethod
    public abstract void getCount(Promise promise);

    @ReactMethod
    public abstract void destroyLocations(Promise promise);

    @ReactMethod
    public abstract void destroyLocation(String uuid, Promise promise);

    @ReactMethod
    public abstract void getLog(ReadableMap query, Promise promise);

    @ReactMethod
    public abstract void destroyLog(Promise promise);

    @ReactMethod
    public abstract void log(String level, String message, Promise promise);

    @ReactMethod
    public abstract void emailLog(String email, ReadableMap config, Promise promise);

    @ReactMethod
    public abstract void uploadLog(String url, ReadableMap config, Promise promise);

    @ReactMethod
    public abstract void getProviderState(Promise promise);

    @ReactMethod
    public abstract void getSensors(Promise promise);

    @ReactMethod
    public abstract void getDeviceInfo(Promise promise);

    @ReactMethod
    public abstract void requestSettings(ReadableMap config, Promise promise);

    @ReactMethod
    public abstract void showSettings(ReadableMap config, Promise promise);

    @ReactMethod
    public abstract void playSound(String name, Promise promise);

    @ReactMethod
    public abstract void requestPermission(Promise promise);

    @ReactMethod
    public abstract void requestTemporaryFullAccuracy(String purposeKey, Promise promise);

    @ReactMethod
    public abstract void startSchedule(Promise promise);

    @ReactMethod
    public abstract void stopSchedule(Promise promise);

    @ReactMethod
    public abstract void sync(Promise promise);

    @ReactMethod
    public abstract void reset(ReadableMap config, Promise promise);

    @ReactMethod
    public abstract void destroyTransistorToken(String nodeUrl, Promise promise);

    @ReactMethod
    public abstract void clearDatabase(Promise promise);

    @ReactMethod
    public abstract void getTransistorToken(String orgName, String username, String nodeUrl, Promise promise);

    /**
     * Task ids arrive as doubles for the same reason as requestId above.
     */
    @ReactMethod
    public abstract void finish(double taskId, Promise promise);

    @ReactMethod
    public abstract void beginBackgroundTask(Promise promise);

    @ReactMethod
    public abstract void finishHeadlessTask(double taskId, Promise promise);

    @ReactMethod
    public abstract void isPowerSaveMode(Promise promise);

    @ReactMethod
    public abstract void isIgnoringBatteryOptimizations(Promise promise);

    @ReactMethod
    public abstract void setConfig(ReadableMap config, Promise promise);

    /**
     * Has no Promise, so JavaScript gets no result or error back from this call.
     */
    @ReactMethod
    public abstract void registerPlugin(String namespace);

    /**
     * addListener and removeListeners are the hooks React Native's NativeEventEmitter calls when
     * JavaScript subscribes and unsubscribes; they receive only the event name and a count, not
     * the callbacks.
     */
    @ReactMethod
    public abstract void addListener(String eventName);

    /**
     * count is how many subscriptions JavaScript removed, delivered as a double like other
     * numbers.
     */
    @ReactMethod
    public abstract void removeListeners(double count);
}
