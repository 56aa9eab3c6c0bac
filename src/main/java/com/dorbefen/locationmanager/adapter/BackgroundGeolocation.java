/*
 * Runs location tracking for one application context: fixes from the location service become
 * recorded, stored and emitted locations, and geofence, provider, connectivity, power-save,
 * activity, schedule and heartbeat changes go out on the shared event bus. Each fix goes through
 * onTrackingFix. There the geofence filter feeds the geofence manager, and the tracking filter
 * gates a motion state that starts stationary, turns moving when a fix leaves stationaryRadius or
 * a trigger activity holds, and turns stationary again when the stop timer runs out. record counts
 * a fix on the odometer, inserts it into the SQLite store, tells the HTTP service and emits it.
 * start or ready calls beginTracking, which registers the location request, a broadcast receiver,
 * activity recognition, the heartbeat and an optional foreground service; endTracking undoes them,
 * and every timer runs on one main-thread Handler.
 */
package com.dorbefen.locationmanager.adapter;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationRequest;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.activity.TSPermissionActivity;
import com.dorbefen.locationmanager.adapter.callback.TSBackgroundTaskCallback;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofenceExistsCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofenceCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofencesCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSRequestPermissionCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.data.SQLiteLocationStore;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.AuthorizationEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.http.HttpResponse;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.internal.LicenseEnvironment;
import com.dorbefen.locationmanager.internal.LicenseManager;
import com.dorbefen.locationmanager.location.Odometer;
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest;
import com.dorbefen.locationmanager.location.TSGeofenceTriggerRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationType;
import com.dorbefen.locationmanager.location.filter.LocationFilter;
import com.dorbefen.locationmanager.location.filter.LocationFilterResult;
import com.dorbefen.locationmanager.location.filter.LocationMetrics;
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's adapter: tracking, position requests, geofences, sync, device state, schedule and
 * background tasks, one per application. Events go out on {@link TSEventBus}.
 */
public final class BackgroundGeolocation {
    public static final String EVENT_LOCATION = "location";
    public static final String EVENT_MOTIONCHANGE = "motionchange";
    public static final String EVENT_ACTIVITYCHANGE = "activitychange";
    public static final String EVENT_GEOFENCE = "geofence";
    public static final String EVENT_GEOFENCESCHANGE = TSGeofenceManager.EVENT_GEOFENCESCHANGE;
    public static final String EVENT_HTTP = HttpService.EVENT_HTTP;
    public static final String EVENT_AUTHORIZATION = HttpService.EVENT_AUTHORIZATION;
    public static final String EVENT_HEARTBEAT = "heartbeat";
    public static final String EVENT_PROVIDERCHANGE = "providerchange";
    public static final String EVENT_CONNECTIVITYCHANGE = "connectivitychange";
    public static final String EVENT_POWERSAVECHANGE = "powersavechange";
    public static final String EVENT_ENABLEDCHANGE = "enabledchange";
    public static final String EVENT_SCHEDULE = "schedule";
    public static final String EVENT_NOTIFICATIONACTION = "notificationaction";
    /**
     * Every event that onTaskRemoved attaches a headless listener to; an event left out of this
     * list never reaches the headless service.
     */
    private static final String[] EVENTS = {EVENT_LOCATION, EVENT_MOTIONCHANGE, EVENT_ACTIVITYCHANGE, EVENT_GEOFENCE,
            EVENT_GEOFENCESCHANGE, EVENT_HTTP, EVENT_AUTHORIZATION, EVENT_HEARTBEAT, EVENT_PROVIDERCHANGE, EVENT_CONNECTIVITYCHANGE,
            EVENT_POWERSAVECHANGE, EVENT_ENABLEDCHANGE, EVENT_SCHEDULE, EVENT_NOTIFICATIONACTION};
    /** Extras of the intent that hands an event to {@code app.headlessJobService}: its name and its JSON. */
    public static final String EXTRA_HEADLESS_EVENT = "event";
    public static final String EXTRA_HEADLESS_PARAMS = "params";

    /**
     * Values returned by permissionStatus, handed to permission callbacks and carried in
     * provider-change events.
     */
    public static final int PERMISSION_DENIED = 2;
    public static final int PERMISSION_ALWAYS = 3;
    public static final int PERMISSION_WHEN_IN_USE = 4;
    /**
     * Error codes that getCurrentPosition and watchPosition pass to onError.
     */
    public static final int LOCATION_ERROR_DENIED = 1;
    public static final int LOCATION_ERROR_TIMEOUT = 408;
    /**
     * 180,000 ms, three minutes, before a background task that is still running gets onCancel.
     */
    public static final long BACKGROUND_TASK_LIMIT_MS = 180_000L;
    /** Broadcast by Play services' activity recognition, through this SDK's {@link PendingIntent}. */
    public static final String ACTION_ACTIVITY = "com.dorbefen.locationmanager.ACTIVITY";

    /**
     * Volatile so the unlocked first read in getInstance sees a fully built adapter.
     */
    private static volatile BackgroundGeolocation instance;

    private final Context context;
    private final TSConfig config;
    private final LocationManager locationManager;
    /**
     * Every timer is posted here: stop timer, heartbeat, motion trigger, stop-after-elapsed,
     * position timeout, task limit and tone release. They run on the main thread, alongside the
     * location callbacks, which are also delivered there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SQLiteLocationStore store;
    private final HttpService httpService;
    private final TSGeofenceManager geofenceManager;
    private final TSScheduleManager scheduleManager;
    private final Odometer odometer;
    private final LocationMetricsEngine metricsEngine;
    /**
     * Two filters over the same metrics: the geofence one gates geofence evaluation and the
     * tracking one gates recording, so a fix can count for one and not the other.
     */
    private final LocationFilter trackingFilter = new LocationFilter(LocationFilter.Type.Tracking);
    private final LocationFilter geofenceFilter = new LocationFilter(LocationFilter.Type.Geofence);
    /**
     * Keyed by callback: watching again with the same callback replaces its listener instead of
     * adding a second one.
     */
    private final Map<TSLocationCallback, LocationListener> watchers = new HashMap<>();
    private final Map<Integer, Runnable> backgroundTasks = new HashMap<>();
    /**
     * Pre-incremented, so task ids start at 1; it is read and written only under the adapter's
     * lock.
     */
    private int nextTaskId = 0;

    private boolean tracking;
    private boolean isMoving;
    /**
     * The point the stationary radius is measured from. It is null after beginTracking until the
     * first accepted fix, then it is the fix where motion last turned stationary.
     */
    private Location stationaryLocation;
    /**
     * The last fix passed to record. It is used for the identical-location check, the stop
     * timeout, changePace, provider-change records and the speed-based distance filter.
     */
    private Location lastRecorded;
    /**
     * The last TSLocation built, carried by each heartbeat.
     */
    private TSLocation lastLocation;
    /**
     * Set for every fix before any filter decides, so a motion trigger has a position even when
     * recent fixes were rejected.
     */
    private Location lastFix;
    private String lastActivity;
    /**
     * Set by the first onTaskRemoved, so the headless listeners are added only once.
     */
    private boolean terminated;
    /**
     * Kept as fields so that removeCallbacks and hasCallbacks match the very instance that was
     * posted.
     */
    private final Runnable motionTrigger = this::onMotionTrigger;
    private final Runnable stopTimer = this::onStopTimeout;
    private final Runnable heartbeat = this::onHeartbeat;
    private final Runnable stopAfterElapsed = () -> stop(logFailure("stopAfterElapsedMinutes"));
    /**
     * The distance filter of the current request, which refreshDistanceFilter compares against to
     * decide whether to request again.
     */
    private float requestedDistance;

    /**
     * A single instance, so removeUpdates cancels exactly the registration that requestUpdates
     * made.
     */
    private final LocationListener trackingListener = this::onTrackingFix;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            // valueOf turns a null action into "null", which falls to default instead of throwing
            // in the string switch.
            String action = String.valueOf(intent.getAction());
            switch (action) {
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    LocationProviderChangeEvent state = getProviderState();
                    // A provider-change record needs a position, so none is stored until a fix has
                    // been recorded; it reuses that fix's position and the current motion and
                    // odometer.
                    if (!config.persistence().disableProviderChangeRecord && lastRecorded != null) {
                        TSLocation record = new TSLocation(context, lastRecorded, EVENT_PROVIDERCHANGE, isMoving,
                                odometer.getOdometer(), odometer.getOdometerError(), null, false);
                        record.provider = state.toJson();
                        // The HTTP service hears of the row only when the insert succeeded.
                        if (store.insertLocation(record)) httpService.onInsert();
                    }
                    TSEventBus.get().emit(EVENT_PROVIDERCHANGE, state);
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    TSEventBus.get().emit(EVENT_CONNECTIVITYCHANGE, new ConnectivityChangeEvent(hasConnection()));
                    break;
                case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                    TSEventBus.get().emit(EVENT_POWERSAVECHANGE, new PowerSaveModeChangeEvent(isPowerSaveMode()));
                    break;
                case ACTION_ACTIVITY:
                    // An intent without a result extracts as null, which onActivityResult drops.
                    onActivityResult(ActivityRecognitionResult.extractResult(intent));
                    break;
                case TrackingService.ACTION_NOTIFICATION_ACTION:
                    TSEventBus.get().emit(EVENT_NOTIFICATIONACTION, intent.getStringExtra(TrackingService.EXTRA_ACTION));
                    break;
                default:
            }
        }
    };

    /**
     * Built only by getInstance. The store is created before the HTTP service, which is given it;
     * geofence transitions and schedule changes call back into this adapter.
     */
    private BackgroundGeolocation(Context context) {
        this.context = context;
        this.config = TSConfig.getInstance(context);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.store = new SQLiteLocationStore(context);
        this.httpService = new HttpService(context, store);
        this.geofenceManager = new TSGeofenceManager(context, this::onGeofenceTransition);
        this.scheduleManager = new TSScheduleManager(this::onScheduleChange);
        // Odometer keeps a static instance; one built for another context is dropped so that
        // getInstance builds one for this context.
        if (Odometer.instance != null && Odometer.instance.context != context) Odometer.instance = null;
        this.odometer = Odometer.getInstance(context);
        // The odometer and onTrackingFix measure with the same metrics engine, so a reset of it is
        // seen by both.
        this.metricsEngine = new LocationMetricsEngine(config.geo().filter);
        odometer.setMetricsEngine(metricsEngine);
        trackingFilter.configure(config);
        geofenceFilter.configure(config);
        // Any config change re-applies the filters and, while tracking, reissues the location
        // request.
        config.addListener(c -> onConfigChange());
    }

    public static BackgroundGeolocation getInstance(Context context) {
        // Keyed on the application context: an activity and a service of one app get the same
        // adapter, while a new Application object replaces it.
        Context app = context.getApplicationContext();
        BackgroundGeolocation adapter = instance;
        if (adapter == null || adapter.context != app) {
            synchronized (BackgroundGeolocation.class) {
                // Checked again under the lock, so two threads racing with a new context build one
                // adapter between them.
                if (instance == null || instance.context != app) {
                    // A new application: the listeners of the former one go with it.
                    if (instance != null) TSEventBus.get().offAll();
                    instance = new BackgroundGeolocation(app);
                }
                adapter = instance;
            }
        }
        return adapter;
    }

    public SQLiteLocationStore getLocationStore() { return store; }

    // --- listeners ---

    /** Adds a listener of {@code event}; closing the result removes it. */
    public AutoCloseable on(String event, TSEventBus.Listener listener) {
        // Removal goes by the id the bus returned, so closing removes only this listener, even if
        // the same listener was added twice.
        String id = TSEventBus.get().on(event, listener);
        return () -> TSEventBus.get().off(event, id);
    }

    public AutoCloseable onLocation(TSLocationCallback callback) {
        return on(EVENT_LOCATION, e -> callback.onLocation((LocationEvent) e));
    }

    public AutoCloseable onMotionChange(TSLocationCallback callback) {
        return on(EVENT_MOTIONCHANGE, e -> callback.onLocation((LocationEvent) e));
    }

    // --- lifecycle ---

    /** Validates the licence and resumes what the persisted state says is running. */
    public void ready(TSCallback callback) {
        // Validated before isLicensed is read below and in start.
        LicenseManager.getInstance().validate(context);
        odometer.configure(config);
        // Resumes tracking only when the persisted state is enabled, a session is not already
        // running and the licence holds.
        if (config.getEnabled() && !tracking && LicenseEnvironment.isLicensed()) beginTracking();
        if (config.getSchedulerEnabled()) scheduleManager.start(config.app().schedule);
        callback.onSuccess();
    }

    /** Starts tracking locations (tracking mode 1). */
    public void start(TSCallback callback) { start(GeoState.TRACKING_MODE_LOCATION, callback); }

    /** Starts monitoring geofences only (tracking mode 0): no {@code location} events. */
    public void startGeofences(TSCallback callback) { start(GeoState.TRACKING_MODE_GEOFENCE, callback); }

    /**
     * Checks the licence, then permission, and stops at the first failure. A running session is
     * ended first, so its updates, receiver and timers are not registered twice; the mode is then
     * persisted and tracking begins again.
     */
    private void start(int mode, TSCallback callback) {
        if (!LicenseEnvironment.isLicensed()) {
            LicenseManager.LicenseResult licence = LicenseManager.getInstance().getResult();
            // The status reads "unchecked" when validate has produced no result yet.
            String error = "LICENSE_ERROR: this app is not licensed to track (status "
                    + (licence != null ? String.valueOf(licence.status) : "unchecked") + ")";
            TSLog.logger.error(error);
            callback.onFailure(error);
            return;
        }
        if (!hasLocationPermission()) {
            callback.onFailure("Location permission denied");
            return;
        }
        if (tracking) endTracking();
        config.setTrackingMode(mode);
        // enabledchange goes out only on a change from disabled, so restarting in another mode
        // emits nothing.
        boolean wasEnabled = config.getEnabled();
        config.setEnabled(true);
        beginTracking();
        long stopAfter = config.geo().stopAfterElapsedMinutes;
        // Minutes to milliseconds: 30 gives 1,800,000 ms, after which stop runs and logs any
        // failure; 0 or less sets no limit.
        if (stopAfter > 0) handler.postDelayed(stopAfterElapsed, stopAfter * 60_000L);
        if (!wasEnabled) TSEventBus.get().emit(EVENT_ENABLEDCHANGE, true);
        callback.onSuccess();
    }

    public void stop(TSCallback callback) {
        // Stopping while already stopped only answers success; without the earlier enabled state,
        // no enabledchange goes out.
        if (tracking) endTracking();
        boolean wasEnabled = config.getEnabled();
        config.setEnabled(false);
        config.setIsMoving(false);
        if (wasEnabled) TSEventBus.get().emit(EVENT_ENABLEDCHANGE, false);
        callback.onSuccess();
    }

    private void beginTracking() {
        // Every session starts stationary with no stationary point, so its first accepted fix
        // emits a motionchange with isMoving false.
        tracking = true;
        isMoving = false;
        stationaryLocation = null;
        config.setIsMoving(false);
        odometer.configure(config);
        // Cleared so the first fix of the session is not measured against where the last session
        // ended.
        odometer.clearLastLocation();
        metricsEngine.reset();
        geofenceManager.start();
        requestUpdates();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        filter.addAction(TrackingService.ACTION_NOTIFICATION_ACTION);
        filter.addAction(ACTION_ACTIVITY);
        // The receiver is not exported; the activity broadcast names this package, so it still
        // arrives.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        if (!config.activity().disableMotionActivityUpdates) {
            // Activity recognition that fails, either at once or later, is only logged; tracking
            // goes on without motion activity.
            try {
                ActivityRecognition.getClient(context).requestActivityUpdates((long) config.activity().activityRecognitionInterval, activityIntent())
                        .addOnFailureListener(e -> TSLog.logger.warn(TSLog.warn("Activity recognition unavailable: " + e)));
            } catch (RuntimeException e) {
                TSLog.logger.warn(TSLog.warn("Activity recognition unavailable: " + e));
            }
        }
        scheduleHeartbeat();
        if (config.app().foregroundService) {
            // The notification is posted under the id that TrackingService uses, before the
            // service is started in the foreground.
            notificationManager().notify(TrackingService.NOTIFICATION_ID, TrackingService.build(context));
            context.startForegroundService(new Intent(context, TrackingService.class));
        }
    }

    private void endTracking() {
        // Each registration made by beginTracking is undone. lastActivity is cleared so that the
        // next session emits its first activitychange.
        tracking = false;
        locationManager.removeUpdates(trackingListener);
        geofenceManager.stop();
        handler.removeCallbacks(stopTimer);
        handler.removeCallbacks(heartbeat);
        handler.removeCallbacks(stopAfterElapsed);
        handler.removeCallbacks(motionTrigger);
        lastActivity = null;
        try {
            ActivityRecognition.getClient(context).removeActivityUpdates(activityIntent());
        } catch (RuntimeException e) {
            TSLog.logger.debug("Activity recognition: " + e);
        }
        // unregisterReceiver throws when the receiver is not registered, which is ignored here.
        try { context.unregisterReceiver(receiver); } catch (IllegalArgumentException ignore) {}
        notificationManager().cancel(TrackingService.NOTIFICATION_ID);
        context.stopService(new Intent(context, TrackingService.class));
    }

    /**
     * Asks for tracking updates: the provider and quality of {@code desiredAccuracy} (in geofence-only mode
     * high accuracy or low power, per {@code geofenceModeHighAccuracy}); while moving, the distance filter
     * is stretched by the speed of the last recorded fix.
     */
    @SuppressWarnings("MissingPermission")
    private void requestUpdates() {
        GeoState geo = config.geo();
        boolean locations = config.isLocationTrackingMode();
        int accuracy = locations ? geo.androidDesiredAccuracy()
                : geo.geofenceModeHighAccuracy ? LocationRequest.QUALITY_HIGH_ACCURACY : LocationRequest.QUALITY_LOW_POWER;
        // High accuracy uses GPS, qualities above QUALITY_LOW_POWER use the passive provider, and
        // the rest, such as QUALITY_BALANCED_POWER_ACCURACY, use the network provider.
        String provider = accuracy == LocationRequest.QUALITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER
                : accuracy > LocationRequest.QUALITY_LOW_POWER ? LocationManager.PASSIVE_PROVIDER : LocationManager.NETWORK_PROVIDER;
        requestedDistance = distanceFilter();
        // Removed first so the new request replaces the old one instead of running beside it.
        locationManager.removeUpdates(trackingListener);
        // Before Android 12 only the interval and distance go to the provider request; quality,
        // the fastest interval and batching need a LocationRequest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            locationManager.requestLocationUpdates(provider, geo.locationUpdateInterval, requestedDistance, trackingListener, Looper.getMainLooper());
            return;
        }
        // Quality is clamped to QUALITY_LOW_POWER, since a value above it only served to pick the
        // passive provider.
        LocationRequest.Builder request = new LocationRequest.Builder(geo.locationUpdateInterval)
                .setQuality(Math.min(accuracy, LocationRequest.QUALITY_LOW_POWER))
                .setMinUpdateDistanceMeters(requestedDistance);
        // A negative fastest interval leaves the builder's default in place.
        if (geo.fastestLocationUpdateInterval >= 0) request.setMinUpdateIntervalMillis(geo.fastestLocationUpdateInterval);
        // A deferTime above 0 lets fixes be batched for up to that many milliseconds.
        if (geo.deferTime > 0) request.setMaxUpdateDelayMillis(geo.deferTime);
        locationManager.requestLocationUpdates(provider, request.build(), context.getMainExecutor(), trackingListener);
    }

    /** The distance filter to ask for: none in geofence-only mode; while moving, stretched by the last recorded fix's speed. */
    private float distanceFilter() {
        GeoState geo = config.geo();
        // Geofence-only mode asks for fixes with no distance limit.
        if (!config.isLocationTrackingMode()) return 0f;
        // The speed-based value needs a recorded fix; until one exists, the configured
        // distanceFilter applies even while moving.
        return isMoving && lastRecorded != null ? geo.calculateDistanceFilter(lastRecorded.getSpeed()) : geo.distanceFilter;
    }

    /** Asks for updates again when the distance filter has changed. */
    private void refreshDistanceFilter() {
        // Exact comparison is enough here: only a changed value reissues the request, so a steady
        // speed does not re-register on every fix.
        if (tracking && requestedDistance != distanceFilter()) requestUpdates();
    }

    private void onConfigChange() {
        odometer.locationFilter.applyConfig(config);
        metricsEngine.applyConfig(config.geo().filter);
        trackingFilter.applyConfig(config);
        geofenceFilter.applyConfig(config);
        // Only a running session needs its request, heartbeat and notification rebuilt; otherwise
        // the next beginTracking reads the new config.
        if (tracking) {
            requestUpdates();
            scheduleHeartbeat();
            if (config.app().foregroundService) notificationManager().notify(TrackingService.NOTIFICATION_ID, TrackingService.build(context));
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // --- tracking ---

    private void onTrackingFix(Location location) {
        lastFix = location;
        GeoState geo = config.geo();
        // Metrics compare the fix with the odometer's last counted location and the configured
        // distanceFilter, not the speed-stretched one.
        LocationMetrics metrics = metricsEngine.computeFor(location, odometer.getLastLocation(), geo.distanceFilter);
        // Geofences are evaluated before the mode check, so geofence-only mode still gets
        // transitions.
        if (accepted(geofenceFilter, metrics)) geofenceManager.evaluate(location);
        if (!config.isLocationTrackingMode() || !accepted(trackingFilter, metrics)) return;
        // While stationary nothing is recorded. The first accepted fix sets the stationary point
        // and emits motionchange; after that, a fix turns motion on only when it lies beyond
        // stationaryRadius, for example 111 m from the point with a 50 m radius.
        if (!isMoving) {
            if (stationaryLocation == null) {
                stationaryLocation = location;
                changeMotion(false, location, metrics);
            } else if (location.distanceTo(stationaryLocation) > geo.stationaryRadius) {
                changeMotion(true, location, metrics);
            }
            return;
        }
        // Repeats of the exact latitude and longitude are skipped unless allowIdenticalLocations
        // is set; such a fix does not restart the stop timer either.
        if (!geo.allowIdenticalLocations && lastRecorded != null && lastRecorded.getLatitude() == location.getLatitude()
                && lastRecorded.getLongitude() == location.getLongitude()) return;
        record(location, null, metrics);
        // Each recorded fix pushes the stop timeout back by a full stopTimeout.
        startStopTimer();
        refreshDistanceFilter();
    }

    private PendingIntent activityIntent() {
        // The same request code and intent are used on each call, so the PendingIntent that
        // removeActivityUpdates passes matches the one requested; it is mutable so the result can
        // be filled into its extras.
        return PendingIntent.getBroadcast(context, 0, new Intent(ACTION_ACTIVITY).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * A result of activity recognition: its most probable activity, confident enough, goes out as {@code activitychange}
     * when it changes; a trigger activity while stationary turns moving after {@code motionTriggerDelay}, and
     * {@code still} while moving starts the stop timer.
     */
    private void onActivityResult(ActivityRecognitionResult result) {
        if (result == null) return;
        DetectedActivity activity = result.getMostProbableActivity();
        ActivityState state = config.activity();
        // Results below the confidence threshold are dropped whole: no activitychange, and any
        // pending trigger or stop timer is left as it is.
        if (activity.getConfidence() < state.minimumActivityRecognitionConfidence) return;
        String name = activityName(activity.getType());
        // activitychange goes out only when the name differs from the last one, so repeated
        // walking results emit once.
        if (!name.equals(lastActivity)) {
            lastActivity = name;
            TSEventBus.get().emit(EVENT_ACTIVITYCHANGE, new ActivityChangeEvent(name, activity.getConfidence()));
        }
        // A non-trigger activity cancels a pending trigger, so the trigger activity must hold for
        // the whole motionTriggerDelay; a trigger while stationary is posted once and not
        // re-posted by later results.
        if (!state.hasTriggerActivity(activity.getType())) handler.removeCallbacks(motionTrigger);
        else if (!isMoving && !handler.hasCallbacks(motionTrigger)) handler.postDelayed(motionTrigger, state.motionTriggerDelay);
        // still while moving starts the stop timer only if none is pending, so repeated still
        // results do not keep pushing it back.
        if (isMoving && activity.getType() == DetectedActivity.STILL && !handler.hasCallbacks(stopTimer)) startStopTimer();
    }

    /** A trigger activity held for {@code motionTriggerDelay}: moving, with the current fix. */
    private void onMotionTrigger() {
        // A fix is needed to report the motion change with, and the trigger is ignored in
        // geofence-only mode.
        if (!isMoving && lastFix != null && config.isLocationTrackingMode()) changeMotion(true, lastFix, null);
    }

    /**
     * Types not listed map to "unknown".
     */
    private static String activityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE: return "in_vehicle";
            case DetectedActivity.ON_BICYCLE: return "on_bicycle";
            case DetectedActivity.ON_FOOT: return "on_foot";
            case DetectedActivity.RUNNING: return "running";
            case DetectedActivity.WALKING: return "walking";
            case DetectedActivity.STILL: return "still";
            case DetectedActivity.TILTING: return "tilting";
            default: return "unknown";
        }
    }

    /** Turns stationary after {@code stopTimeout} minutes without a moving fix, unless stop detection is disabled. */
    private void startStopTimer() {
        // Removed first so that only one stop timer is ever pending; stopTimeout is in minutes, so
        // 5 gives 300,000 ms.
        handler.removeCallbacks(stopTimer);
        if (!config.activity().disableStopDetection) handler.postDelayed(stopTimer, config.geo().stopTimeout * 60_000L);
    }

    private TSCallback logFailure(String what) {
        // For calls the adapter makes itself, where no caller waits: success is silent and failure
        // is logged with what was attempted.
        return new TSCallback() {
            @Override public void onSuccess() {}
            @Override public void onFailure(String error) { TSLog.logger.warn(TSLog.warn(what + ": " + error)); }
        };
    }

    /** False, logged, when {@code filter} rejects the fix. */
    private static boolean accepted(LocationFilter filter, LocationMetrics metrics) {
        LocationFilterResult result = filter.evaluate(metrics);
        // Anything but REJECTED passes, including a decision that only flags the fix.
        if (result.decision != LocationFilterResult.Decision.REJECTED) return true;
        TSLog.logger.debug(filter.type + " filter rejected a fix: " + result.reason);
        return false;
    }

    /** {@code metrics} of the fix, or null to measure it from the last counted one. */
    private void changeMotion(boolean moving, Location location, LocationMetrics metrics) {
        // The new state is set before record, so the stored motionchange carries the new isMoving.
        boolean wasMoving = isMoving;
        isMoving = moving;
        config.setIsMoving(moving);
        odometer.onMotionChange(moving);
        metricsEngine.onMotionChange(moving);
        // Turning moving starts a fresh stop timer; turning stationary cancels it and makes this
        // fix the new stationary point.
        handler.removeCallbacks(stopTimer);
        if (moving) startStopTimer();
        else stationaryLocation = location;
        record(location, "motionchange", metrics);
        refreshDistanceFilter();
        // Only a change from moving to stationary stops tracking under stopOnStationary, and only
        // after the motionchange has been recorded and emitted.
        if (wasMoving && !moving && config.activity().stopOnStationary) stop(logFailure("stopOnStationary"));
    }

    private void onStopTimeout() {
        if (isMoving && lastRecorded != null) {
            // The last recorded position with the current time, since no moving fix came during
            // the timeout.
            Location still = new Location(lastRecorded);
            still.setTime(System.currentTimeMillis());
            changeMotion(false, still, null);
        }
    }

    /** Counts the fix on the odometer, stores it, and emits it. */
    private void record(Location location, String event, LocationMetrics metrics) {
        // Metrics are measured here when the caller has none, as for motion changes from the stop
        // timer, a trigger or changePace.
        if (metrics == null) metrics = metricsEngine.computeFor(location, odometer.getLastLocation(), config.geo().distanceFilter);
        // The odometer counts the fix before buildLocation, so the TSLocation carries a total that
        // includes it.
        odometer.evaluate(location, TSLocationType.TRACKING, metrics);
        TSLocation tsLocation = buildLocation(location, event, null);
        lastRecorded = location;
        if (store.insertLocation(tsLocation)) httpService.onInsert();
        LocationEvent locationEvent = LocationEvent.buildWithTSLocation(tsLocation);
        TSEventBus.get().emit(EVENT_LOCATION, locationEvent);
        // A motion change goes out as both location and motionchange, with the same event object.
        if ("motionchange".equals(event)) TSEventBus.get().emit(EVENT_MOTIONCHANGE, locationEvent);
    }

    /** A {@link TSLocation} with the current motion and odometer; it becomes the last known location. */
    private TSLocation buildLocation(Location location, String event, JSONObject extras) {
        // Locations built here, from tracking and one-shot positions, replace lastLocation, which
        // the heartbeat reports.
        lastLocation = new TSLocation(context, location, event, isMoving, odometer.getOdometer(),
                odometer.getOdometerError(), extras, false);
        return lastLocation;
    }

    /** Switches the motion state by hand; a motionchange goes out with the last (or next) fix. */
    public void changePace(boolean moving, TSCallback callback) {
        // Fails when tracking is disabled; asking for the state already in effect succeeds without
        // an event.
        if (!config.getEnabled()) {
            callback.onFailure("changePace: tracking is not enabled");
            return;
        }
        if (moving == isMoving) {
            callback.onSuccess();
            return;
        }
        // With a recorded fix the change happens at once at that position; otherwise a one-shot,
        // unpersisted position supplies it and the callback waits for that fix.
        if (lastRecorded != null) {
            changeMotion(moving, lastRecorded, null);
            callback.onSuccess();
            return;
        }
        getCurrentPosition(new TSCurrentPositionRequest.Builder(context).setAction(TSLocationType.MOTIONCHANGE).setPersist(false)
                .setCallback(new TSLocationCallback() {
                    @Override public void onLocation(LocationEvent e) {
                        changeMotion(moving, e.getLocation(), null);
                        callback.onSuccess();
                    }
                    @Override public void onError(Integer code) { callback.onFailure("changePace: location error " + code); }
                }).build());
    }

    public double getOdometer() { return odometer.getOdometer(); }

    /** Sets the odometer and answers with a fresh fix carrying the new value. */
    public void setOdometer(double value, TSLocationCallback callback) {
        odometer.setOdometer(value);
        metricsEngine.reset();
        getCurrentPosition(new TSCurrentPositionRequest.Builder(context).setAction(TSLocationType.ODOMETER).setCallback(callback).build());
    }

    // --- position requests ---

    /** One fix from the location service, or {@code onError} after the timeout. */
    @SuppressWarnings("MissingPermission")
    public void getCurrentPosition(TSCurrentPositionRequest request) {
        TSLocationCallback callback = request.callback;
        if (!hasLocationPermission()) {
            if (callback != null) callback.onError(LOCATION_ERROR_DENIED);
            return;
        }
        // Arrays let the lambdas share a done flag and the listener, which must remove itself.
        // done makes the fix and the timeout exclusive, so the callback is called once and the
        // loser does nothing.
        final boolean[] done = {false};
        final LocationListener[] listener = new LocationListener[1];
        Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            locationManager.removeUpdates(listener[0]);
            if (callback != null) callback.onError(LOCATION_ERROR_TIMEOUT);
        };
        listener[0] = location -> {
            if (done[0]) return;
            done[0] = true;
            handler.removeCallbacks(timeout);
            locationManager.removeUpdates(listener[0]);
            // The fix is not filtered or counted on the odometer; it only becomes lastLocation
            // and, when persist is set, a stored row.
            TSLocation tsLocation = buildLocation(location, null, request.extras);
            if (request.persist && store.insertLocation(tsLocation)) httpService.onInsert();
            if (callback != null) callback.onLocation(LocationEvent.buildWithTSLocation(tsLocation));
        };
        // In seconds: a request timeout of 30 gives 30,000 ms, while 0 or less falls back to
        // locationTimeout.
        int seconds = request.timeout > 0 ? request.timeout : config.geo().locationTimeout;
        handler.postDelayed(timeout, seconds * 1000L);
        // GPS with no interval or distance limit, so the first fix the provider delivers answers.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener[0], Looper.getMainLooper());
    }

    /** Each fix at the request's interval goes to {@code callback} until {@link #stopWatchPosition}. */
    @SuppressWarnings("MissingPermission")
    public void watchPosition(TSCurrentPositionRequest request, TSLocationCallback callback) {
        // Without permission the callback gets LOCATION_ERROR_DENIED and nothing is registered.
        if (!hasLocationPermission()) {
            callback.onError(LOCATION_ERROR_DENIED);
            return;
        }
        // Watched fixes are only reported: they are not filtered, stored, counted or kept as
        // lastLocation.
        LocationListener listener = location -> callback.onLocation(LocationEvent.buildWithTSLocation(
                new TSLocation(context, location, null, isMoving, odometer.getOdometer(), odometer.getOdometerError(), request.extras, false)));
        LocationListener replaced = watchers.put(callback, listener);
        if (replaced != null) locationManager.removeUpdates(replaced);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener, Looper.getMainLooper());
    }

    public void stopWatchPosition(TSCallback callback) {
        // Stops every watcher, whichever callback registered it.
        for (LocationListener l : watchers.values()) locationManager.removeUpdates(l);
        watchers.clear();
        callback.onSuccess();
    }

    // --- geofences ---

    private void onGeofenceTransition(TSGeofence geofence, String action, Location location) {
        // A default trigger request decides the extras and whether the transition is stored.
        TSGeofenceTriggerRequest request = new TSGeofenceTriggerRequest.Builder(context).build();
        TSLocation tsLocation = new TSLocation(context, location, "geofence", isMoving, odometer.getOdometer(),
                odometer.getOdometerError(), request.extras, false);
        try {
            // The geofence record gets the identifier, the action, the current time and the
            // geofence's extras; if building the JSON fails, the location goes out without it.
            JSONObject trigger = new JSONObject().put("identifier", geofence.getIdentifier()).put("action", action)
                    .put("timestamp", TSLocation.iso(System.currentTimeMillis()));
            if (geofence.getExtras() != null) trigger.put("extras", geofence.getExtras());
            tsLocation.geofence = trigger;
        } catch (JSONException ignore) {}
        if (request.persist && store.insertLocation(tsLocation)) httpService.onInsert();
        TSEventBus.get().emit(EVENT_GEOFENCE, new GeofenceEvent(geofence, action, LocationEvent.buildWithTSLocation(tsLocation)));
    }

    public void addGeofence(TSGeofence geofence, TSCallback callback) {
        geofenceManager.add(geofence);
        callback.onSuccess();
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence g : geofences) geofenceManager.add(g);
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // Unlike removeGeofences, which ignores unknown identifiers, this fails when nothing was
        // removed.
        if (geofenceManager.remove(identifier)) callback.onSuccess();
        else callback.onFailure("Geofence not found: " + identifier);
    }

    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        for (String id : identifiers) geofenceManager.remove(id);
        callback.onSuccess();
    }

    public void removeGeofences(TSCallback callback) {
        geofenceManager.removeAll();
        callback.onSuccess();
    }

    public void getGeofences(TSGetGeofencesCallback callback) { callback.onSuccess(geofenceManager.getAll()); }

    public void getGeofence(String identifier, TSGetGeofenceCallback callback) {
        TSGeofence geofence = geofenceManager.get(identifier);
        if (geofence != null) callback.onSuccess(geofence);
        else callback.onFailure("Geofence not found: " + identifier);
    }

    public void geofenceExists(String identifier, TSGeofenceExistsCallback callback) {
        callback.onResult(geofenceManager.exists(identifier));
    }

    // --- sync ---

    public void sync(TSCallback callback) { httpService.sync(callback); }

    // --- device state ---

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasLocationPermission() {
        // Fine or coarse alone is enough.
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private int permissionStatus() {
        if (!hasLocationPermission()) return PERMISSION_DENIED;
        // Before Android 10, background location has no separate permission, so a foreground grant
        // counts as PERMISSION_ALWAYS.
        boolean background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return background ? PERMISSION_ALWAYS : PERMISSION_WHEN_IN_USE;
    }

    /**
     * 0 with fine location, and 1 with coarse only or with none.
     */
    private int accuracyAuthorization() { return granted(Manifest.permission.ACCESS_FINE_LOCATION) ? 0 : 1; }

    public LocationProviderChangeEvent getProviderState() {
        return new LocationProviderChangeEvent(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER), permissionStatus(), accuracyAuthorization());
    }

    /**
     * The status when granted; otherwise asks through {@link TSPermissionActivity} and answers its result.
     * With {@code locationAuthorizationRequest} "Always", background location is then asked on its own,
     * after {@code backgroundPermissionRationale}.
     */
    public void requestPermission(TSRequestPermissionCallback callback) {
        // Already granted: only the background step, if configured, remains.
        if (hasLocationPermission()) {
            requestBackgroundPermission(callback);
            return;
        }
        // Set before the activity starts so that its answer finds the callback; a denial reports
        // the current status as a failure.
        TSPermissionActivity.pending = ok -> {
            if (ok) requestBackgroundPermission(callback); else callback.onFailure(permissionStatus());
        };
        // NEW_TASK because the activity is started from the application context.
        context.startActivity(new Intent(context, TSPermissionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(TSPermissionActivity.EXTRA_PERMISSIONS, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}));
    }

    private void requestBackgroundPermission(TSRequestPermissionCallback callback) {
        // There is nothing to ask when the config does not want Always or it is already granted;
        // success carries the current status.
        if (!config.geo().requestsLocationAlways() || permissionStatus() == PERMISSION_ALWAYS) {
            callback.onSuccess(permissionStatus());
            return;
        }
        // Success whatever the user picks: declining leaves PERMISSION_WHEN_IN_USE as the status.
        TSPermissionActivity.pending = ok -> callback.onSuccess(permissionStatus());
        Intent intent = new Intent(context, TSPermissionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(TSPermissionActivity.EXTRA_PERMISSIONS, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
        // Each entry becomes an extra, so title, message, positiveAction and negativeAction keys
        // become the rationale dialog shown before the system request.
        for (Map.Entry<String, String> e : config.app().backgroundPermissionRationale.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        context.startActivity(intent);
    }

    public void requestTemporaryFullAccuracy(String purpose, TSRequestPermissionCallback callback) {
        // Nothing is requested; the answer is the current accuracy authorization.
        callback.onSuccess(accuracyAuthorization());
    }

    public boolean isPowerSaveMode() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // No power service counts as not in power-save mode.
        return pm != null && pm.isPowerSaveMode();
    }

    @SuppressWarnings("deprecation")
    private boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // No connectivity service or no active network counts as disconnected.
        return info != null && info.isConnected();
    }

    private void scheduleHeartbeat() {
        handler.removeCallbacks(heartbeat);
        // In seconds as a double: 60 gives 60,000 ms and 0.5 gives 500 ms; 0 or less leaves no
        // heartbeat.
        double interval = config.app().heartbeatInterval;
        if (interval > 0) handler.postDelayed(heartbeat, (long) (interval * 1000));
    }

    private void onHeartbeat() {
        // The tracking check makes a late heartbeat do nothing; each heartbeat that does fire
        // schedules the next.
        if (!tracking) return;
        TSEventBus.get().emit(EVENT_HEARTBEAT, new HeartbeatEvent(lastLocation));
        scheduleHeartbeat();
    }

    /**
     * The app's task was removed: with {@code stopOnTerminate} tracking stops; from now on, with
     * {@code enableHeadless}, each event also goes to the {@code headlessJobService}.
     */
    public void onTaskRemoved() {
        // The listeners stay for the adapter's life; headless decides per event whether it reaches
        // the service, so a later enableHeadless change takes effect.
        if (!terminated) for (String name : EVENTS) on(name, event -> headless(name, event));
        terminated = true;
        if (config.app().stopOnTerminate) stop(logFailure("stopOnTerminate"));
    }

    private void headless(String name, Object event) {
        AppState app = config.app();
        if (!app.enableHeadless || app.headlessJobService == null || app.headlessJobService.isEmpty()) return;
        Object json = toJson(event);
        // The service class is named by config and resolved in this app's package. A String event
        // is sent quoted as a JSON string, anything else in its string form, such as true or false
        // for a power-save change.
        context.startService(new Intent().setClassName(context, app.headlessJobService)
                .putExtra(EXTRA_HEADLESS_EVENT, name)
                .putExtra(EXTRA_HEADLESS_PARAMS, json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json)));
    }

    /** An event as the JSON that goes out of the SDK: a {@link JSONObject}, or the event's plain value. */
    public static Object toJson(Object event) {
        // A ConnectivityChangeEvent becomes {"connected": true}, and a power-save change becomes
        // its Boolean. An event of no listed type, such as a notification action's string, is
        // returned as it is, and a JSONException returns what was built so far.
        JSONObject json = new JSONObject();
        try {
            if (event instanceof LocationEvent) json = ((LocationEvent) event).toJson();
            else if (event instanceof GeofenceEvent) json = ((GeofenceEvent) event).toJson();
            else if (event instanceof GeofencesChangeEvent) json = ((GeofencesChangeEvent) event).toJson();
            else if (event instanceof HeartbeatEvent) json = ((HeartbeatEvent) event).toJson();
            else if (event instanceof LocationProviderChangeEvent) json = ((LocationProviderChangeEvent) event).toJson();
            else if (event instanceof ActivityChangeEvent) json = ((ActivityChangeEvent) event).toJson();
            else if (event instanceof AuthorizationEvent) json = ((AuthorizationEvent) event).toJson();
            else if (event instanceof JSONObject) json = (JSONObject) event;
            else if (event instanceof HttpResponse) {
                HttpResponse r = (HttpResponse) event;
                json.put("success", r.isSuccess()).put("status", r.getStatus()).put("responseText", r.getResponseText());
            } else if (event instanceof ConnectivityChangeEvent) json.put("connected", ((ConnectivityChangeEvent) event).hasConnection());
            else if (event instanceof PowerSaveModeChangeEvent) return ((PowerSaveModeChangeEvent) event).isPowerSaveMode();
            else return event;
        } catch (JSONException ignore) {}
        return json;
    }

    // --- schedule ---

    public void startSchedule(TSCallback callback) {
        // The flag is saved before starting, so ready resumes the schedule later.
        config.setSchedulerEnabled(true);
        scheduleManager.start(config.app().schedule);
        callback.onSuccess();
    }

    public void stopSchedule(TSCallback callback) {
        scheduleManager.stop();
        config.setSchedulerEnabled(false);
        callback.onSuccess();
    }

    private void onScheduleChange(boolean on, int mode) {
        boolean enabled = config.getEnabled();
        // Nothing to do when the schedule matches the state: off while disabled, or on while
        // enabled in the same mode. On in mode 0 while tracking in mode 1 restarts in mode 0.
        if (on == enabled && (!on || mode == config.getTrackingMode())) return;
        TSCallback log = logFailure("Schedule");
        if (on) start(mode, log); else stop(log);
        // schedule goes out with the config after each change the schedule made.
        TSEventBus.get().emit(EVENT_SCHEDULE, config.toJson(false));
    }

    // --- background tasks ---

    /** Starts a task; one still running after {@link #BACKGROUND_TASK_LIMIT_MS} gets {@code onCancel}. */
    public synchronized void startBackgroundTask(TSBackgroundTaskCallback callback) {
        // The cancel runnable takes the task out under the lock, so a stop and the limit cannot
        // both handle one task; onCancel runs outside the lock.
        int taskId = ++nextTaskId;
        Runnable cancel = () -> {
            synchronized (BackgroundGeolocation.this) {
                // Already stopped: stopBackgroundTask removed it first.
                if (backgroundTasks.remove(taskId) == null) return;
            }
            TSLog.logger.warn(TSLog.warn("Background task " + taskId + " ran past its limit: cancelled"));
            callback.onCancel(taskId);
        };
        backgroundTasks.put(taskId, cancel);
        handler.postDelayed(cancel, BACKGROUND_TASK_LIMIT_MS);
        callback.onStart(taskId);
    }

    public synchronized void stopBackgroundTask(int taskId) {
        // Unknown or finished ids do nothing.
        Runnable cancel = backgroundTasks.remove(taskId);
        if (cancel != null) handler.removeCallbacks(cancel);
    }

    /** Plays that {@link ToneGenerator} tone. */
    public void startTone(int tone) {
        // Full volume on the notification stream for 500 ms; the generator is released once the
        // tone has played.
        ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        generator.startTone(tone, 500);
        handler.postDelayed(generator::release, 500);
    }
}
