/*
 * Holds the app-lifecycle settings of the "app" config group, with defaults and bounds given in
 * annotations and twelve constructor parameters listed by @CtorOrder. The constructor shapes a few
 * of its inputs: foregroundService is forced to true, schedule becomes a read-only view or an
 * empty list, and the permission-rationale map is copied into a read-only map. notification holds
 * a nested NotificationState.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ConfigGroup("app")
@CtorOrder({
        "stopOnTerminate",
        "startOnBoot",
        "foregroundService",
        "heartbeatInterval",
        "mainActivityName",
        "schedule",
        "scheduleUseAlarmManager",
        "enableHeadless",
        "headlessJobService",
        "backgroundPermissionRationale",
        "notification",
        "serviceLaunchDelay",
})
public final class AppState {

    /** Default for stopOnTerminate */
    public static final boolean DEFAULT_STOP_ON_TERMINATE = true;
    /** Start plugin when device powers-on (defaults to @{link #DEFAULT_START_ON_BOOT}) */
    public static final boolean DEFAULT_START_ON_BOOT = false;
    /** Always run in foreground service.  Android only */
    public static final boolean DEFAULT_FOREGROUND_SERVICE = true;
    /** When provided, fires #onHeartbeat event on every (5min, 10min, etc)*/
    public static final double DEFAULT_HEARTBEAT_INTERVAL = -1.0;
    /** Set the name of the main activity your app. */
    public static final String DEFAULT_MAIN_ACTIVITY_NAME = null;
    /** Default service launch delay. */
    public static final long DEFAULT_SERVICE_LAUNCH_DELAY = 1000L;

    public static final List<String> DEFAULT_SCHEDULE = Collections.emptyList();

    @ConfigProp(flat = "stopOnTerminate", group = "app")
    @ConfigSpec(defaultBoolean = DEFAULT_STOP_ON_TERMINATE, hasDefaultBoolean = true)
    public final boolean stopOnTerminate;

    @ConfigProp(flat = "startOnBoot", group = "app")
    @ConfigSpec(defaultBoolean = DEFAULT_START_ON_BOOT, hasDefaultBoolean = true)
    public final boolean startOnBoot;

    /** Always true: the Android foreground service is always enabled. */
    @ConfigProp(flat = "foregroundService", group = "app")
    @ConfigSpec(defaultBoolean = DEFAULT_FOREGROUND_SERVICE, hasDefaultBoolean = true)
    public final boolean foregroundService;

    // The default of -1.0 is also the minimum, so -1 is the lowest accepted value. The maximum is
    // 86400.
    @ConfigProp(flat = "heartbeatInterval", group = "app")
    @ConfigSpec(defaultDouble = DEFAULT_HEARTBEAT_INTERVAL, hasDefaultDouble = true, minDouble = DEFAULT_HEARTBEAT_INTERVAL, maxDouble = 86400)
    public final double heartbeatInterval;

    @ConfigProp(flat = "mainActivity", group = "app")
    public final String mainActivityName;

    // Has no ConfigSpec. The constructor replaces a null list with the empty DEFAULT_SCHEDULE.
    @ConfigProp(flat = "schedule", group = "app")
    public final List<String> schedule;

    @ConfigProp(flat = "scheduleUseAlarmManager", group = "app")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean scheduleUseAlarmManager;

    @ConfigProp(flat = "enableHeadless", group = "app")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean enableHeadless;

    @ConfigProp(flat = "headlessJobService", group = "app")
    @ConfigSpec(defaultString = "", hasDefaultString = true)
    public final String headlessJobService;

    // With hasDefaultMap set, the defaults builder can fill this with an empty map. The
    // constructor also maps null or empty input to an empty map.
    @ConfigProp(flat = "backgroundPermissionRationale", group = "app")
    @ConfigSpec(hasDefaultMap = true)
    public final Map<String, String> backgroundPermissionRationale;

    // Has no ConfigSpec, and the constructor stores it as given, null included.
    @ConfigProp(flat = "notification", group = "app")
    public final NotificationState notification;

    // Defaults to 1000 with a minimum of 0 and no maximum.
    @ConfigProp(flat = "serviceLaunchDelay", group = "app")
    @ConfigSpec(defaultLong = DEFAULT_SERVICE_LAUNCH_DELAY, hasDefaultLong = true, minLong = 0)
    public final long serviceLaunchDelay;

    public AppState(
            boolean stopOnTerminate,
            boolean startOnBoot,
            boolean foregroundService,
            double heartbeatInterval,
            String mainActivityName,
            List<String> schedule,
            boolean scheduleUseAlarmManager,
            boolean enableHeadless,
            String headlessJobService,
            Map<String, String> backgroundPermissionRationale,
            NotificationState notification,
            long serviceLaunchDelay
    ) {
        this.stopOnTerminate = stopOnTerminate;
        this.startOnBoot = startOnBoot;
        // The foregroundService argument is ignored, and the field is always true.
        this.foregroundService = true;
        this.heartbeatInterval = heartbeatInterval;
        this.mainActivityName = mainActivityName;
        // unmodifiableList wraps the caller's list without copying it, so later changes to that
        // list still show through this field.
        this.schedule = schedule == null ? DEFAULT_SCHEDULE : Collections.unmodifiableList(schedule);
        this.scheduleUseAlarmManager = scheduleUseAlarmManager;
        this.enableHeadless = enableHeadless;
        this.headlessJobService = headlessJobService;
        // Null and empty input both become the shared empty map. Otherwise the entries are copied
        // into a new HashMap, so later changes to the argument do not reach this field, and the
        // field itself is read-only.
        this.backgroundPermissionRationale = (backgroundPermissionRationale == null || backgroundPermissionRationale.isEmpty())
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(backgroundPermissionRationale));
        this.notification = notification;
        this.serviceLaunchDelay = serviceLaunchDelay;
    }

    public NotificationState notification() {
        // Returns the same object as the public notification field.
        return notification;
    }
}
