/*
 * Holds only public string constants, sorted into events, tracking, location and motion,
 * geofencing, sensors, persistence, and config or miscellaneous names. The private constructor
 * means the class is never instantiated, so callers use the constants through the class name.
 */
package com.dorbefen.locationmanager.adapter;

public final class Actions {
    /**
     * A private constructor with no other members beyond static constants keeps this a pure holder
     * of names.
     */
    private Actions() { /* constants only */ }

    // Events
    public static final String ON_MOTION_CHANGE = "onMotionChange";
    /**
     * The value is the short string "http" and does not follow the constant's name, so compare
     * against the constant rather than a name rebuilt from it.
     */
    public static final String HTTP_RESPONSE = "http";
    public static final String ON_GEOFENCE = "onGeofence";
    public static final String HEARTBEAT = "heartbeat";
    public static final String LOCATION_ERROR = "locationError";
    /**
     * The string reads "googlePlayServiceConnectError", with "Service" in the singular, unlike the
     * constant name; matching must use this exact text.
     */
    public static final String GOOGLE_PLAY_SERVICES_CONNECT_ERROR = "googlePlayServiceConnectError";

    // Tracking
    public static final String START = "start";
    public static final String STOP = "stop";

    // Location/motion
    public static final String CHANGE_PACE = "changePace";
    public static final String GET_CURRENT_POSITION = "getCurrentPosition";

    // Geofencing
    public static final String START_GEOFENCES = "startGeofences";
    public static final String ADD_GEOFENCE = "addGeofence";
    public static final String ADD_GEOFENCES = "addGeofences";
    public static final String REMOVE_GEOFENCE = "removeGeofence";
    public static final String REMOVE_GEOFENCES = "removeGeofences";
    public static final String GET_GEOFENCES = "getGeofences";
    public static final String GEOFENCE_EXISTS = "geofenceExists";
    public static final String GET_GEOFENCE = "getGeofence";

    // Sensors
    public static final String GET_SENSORS = "getSensors";

    // Persistence
    public static final String INSERT_LOCATION = "insertLocation";
    public static final String GET_LOCATIONS = "getLocations";
    public static final String GET_COUNT = "getCount";
    public static final String SYNC = "sync";
    public static final String DESTROY_LOCATION = "destroyLocation";
    public static final String DESTROY_LOCATIONS = "destroyLocations";
    public static final String DESTROY_LOG = "destroyLog";

    // Config, permissions, misc
    public static final String SET_CONFIG = "setConfig";
    public static final String GET_PROVIDER_STATE = "getProviderState";
    public static final String GET_ODOMETER = "getOdometer";
    public static final String SET_ODOMETER = "setOdometer";
    public static final String CLEAR_DATABASE = "clearDatabase";
    public static final String REQUEST_PERMISSION = "requestPermission";
    public static final String SHOW_SETTINGS = "showSettings";
    public static final String START_SCHEDULE = "startSchedule";
    public static final String STOP_SCHEDULE = "stopSchedule";
    public static final String SCHEDULE = "schedule";
    public static final String START_BACKGROUND_TASK = "startBackgroundTask";
    public static final String STOP_BACKGROUND_TASK = "stopBackgroundTask";
    public static final String FINISH = "finish";
    public static final String IS_IGNORING_BATTERY_OPTIMIZATIONS = "isIgnoringBatteryOptimizations";
    public static final String IS_POWER_SAVE_MODE = "isPowerSaveMode";
    public static final String SET_NOTIFICATION = "setNotification";
    public static final String STOP_WATCH_POSITION = "stopWatchPosition";
    public static final String WATCH_POSITION = "watchPosition";
    public static final String PLAY_SOUND = "playSound";
    public static final String START_ON_BOOT = "startOnBoot";
    public static final String REMOVE_LISTENER = "removeListener";
    /**
     * Marked deprecated, so any reference compiles with a deprecation warning; SET_ODOMETER and
     * GET_ODOMETER sit beside it in the same section.
     */
    @Deprecated
    public static final String RESET_ODOMETER = "resetOdometer";
}
