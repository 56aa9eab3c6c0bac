/*
 * Holds the activity-recognition settings of the "activity" config group as final fields, with
 * defaults and ranges given in annotations. @CtorOrder lists the same keys in the same order as
 * the constructor's parameters. The constructor also turns the comma-separated triggerActivities
 * string into a list of DetectedActivity codes, which hasTriggerActivity then checks for
 * membership.
 */
package com.dorbefen.locationmanager.config.state;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;

/**
 * The seven CtorOrder keys follow the constructor's parameters one to one. A field added to one
 * should be placed at the same position in the other.
 */
@ConfigGroup("activity")
@CtorOrder({
        "activityRecognitionInterval",
        "minimumActivityRecognitionConfidence",
        "triggerActivities",
        "disableStopDetection",
        "disableMotionActivityUpdates",
        "stopOnStationary",
        "motionTriggerDelay",
})
public final class ActivityState {

    /** Default for disableStopDetection */
    public static final boolean DEFAULT_DISABLE_STOP_DETECTION = false;
    /** Defines which Activity-Recognition activities should trigger a #start */
    public static final String DEFAULT_TRIGGER_ACTIVITIES = "in_vehicle, on_bicycle, on_foot, running, walking";
    /** Default minimum activity-recognition confidence */
    public static final int DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE = 75;
    /** Default activity recognition interval */
    public static final double DEFAULT_ACTIVITY_RECOGNITION_INTERVAL = 10_000;
    /** Default for stopOnStationary */
    public static final boolean DEFAULT_STOP_ON_STATIONARY = false;
    /** Default for disableMotionActivityUpdates */
    public static final boolean DEFAULT_DISABLE_MOTION_ACTIVITY_UPDATES = false;

    // The maximum 86400 * 1000.0 evaluates to 86,400,000, which the inline note marks as one day.
    // The minimum is 500 and the default 10,000.
    @ConfigProp(flat = "activityRecognitionInterval", group = "activity")
    @ConfigSpec(defaultDouble = DEFAULT_ACTIVITY_RECOGNITION_INTERVAL, hasDefaultDouble = true,
            minDouble = 500, maxDouble = 86400 * 1000.0) //1 day
    public final double activityRecognitionInterval;

    // An int field whose range is given through minLong and maxLong, 0 to 100, with a default of
    // 75.
    @ConfigProp(flat = "minimumActivityRecognitionConfidence", group = "activity")
    @ConfigSpec(defaultInt = DEFAULT_MINIMUM_ACTIVITY_RECOGNITION_CONFIDENCE, hasDefaultInt = true,
            minLong = 0, maxLong = 100L)
    public final int minimumActivityRecognitionConfidence;

    // Kept in its raw form. The decoded codes live in _triggerActivities.
    @ConfigProp(flat = "triggerActivities", group = "activity")
    @ConfigSpec(defaultString = DEFAULT_TRIGGER_ACTIVITIES, hasDefaultString = true)
    public final String triggerActivities;

    @ConfigProp(flat = "disableStopDetection", group = "activity")
    @ConfigSpec(defaultBoolean = DEFAULT_DISABLE_STOP_DETECTION, hasDefaultBoolean = true)
    public final boolean disableStopDetection;

    @ConfigProp(flat = "disableMotionActivityUpdates", group = "activity")
    @ConfigSpec(defaultBoolean = DEFAULT_DISABLE_MOTION_ACTIVITY_UPDATES, hasDefaultBoolean = true)
    public final boolean disableMotionActivityUpdates;

    @ConfigProp(flat = "stopOnStationary", group = "activity")
    @ConfigSpec(defaultBoolean = DEFAULT_STOP_ON_STATIONARY, hasDefaultBoolean = true)
    public final boolean stopOnStationary;

    // The range is 0 to 60,000 (60 * 1000), and the default is 0.
    @ConfigProp(flat = "motionTriggerDelay", group = "activity")
    @ConfigSpec(defaultInt = 0, hasDefaultInt = true, minLong = 0, maxLong = 60 * 1000)
    public final int motionTriggerDelay;

    // Derived once from triggerActivities in the constructor, and read only by hasTriggerActivity.
    private ArrayList<Integer> _triggerActivities;

    public ActivityState(
            double activityRecognitionInterval,
            int minimumActivityRecognitionConfidence,
            String triggerActivities,
            boolean disableStopDetection,
            boolean disableMotionActivityUpdates,
            boolean stopOnStationary,
            int motionTriggerDelay
    ) {
        this.activityRecognitionInterval = activityRecognitionInterval;
        this.minimumActivityRecognitionConfidence = minimumActivityRecognitionConfidence;
        this.triggerActivities = triggerActivities;
        // triggerActivities must not be null here, because decodeTriggerActivities calls
        // replaceAll on it directly.
        this._triggerActivities = decodeTriggerActivities(triggerActivities);
        this.disableStopDetection = disableStopDetection;
        this.disableMotionActivityUpdates = disableMotionActivityUpdates;
        this.stopOnStationary = stopOnStationary;
        this.motionTriggerDelay = motionTriggerDelay;
    }

    // Strips all whitespace, splits on commas and matches each piece case-insensitively against
    // five names. Unknown names are logged and skipped, and repeated names are added again.
    // "Walking, on_foot ,swim" gives WALKING and ON_FOOT plus a warning for "swim". An empty
    // string gives an empty list and one warning for an empty name.
    private static ArrayList<Integer> decodeTriggerActivities(String triggerActivities) {
        ArrayList<Integer> list = new ArrayList<>();
        String[] t = triggerActivities.replaceAll("\\s+","").split(",");
        for (String name : t) {
            if (name.equalsIgnoreCase("in_vehicle")) {
                list.add(DetectedActivity.IN_VEHICLE);
            } else if (name.equalsIgnoreCase("on_bicycle")) {
                list.add(DetectedActivity.ON_BICYCLE);
            } else if (name.equalsIgnoreCase("on_foot")) {
                list.add(DetectedActivity.ON_FOOT);
            } else if (name.equalsIgnoreCase("running")) {
                list.add(DetectedActivity.RUNNING);
            } else if (name.equalsIgnoreCase("walking")) {
                list.add(DetectedActivity.WALKING);
            } else {
                TSLog.logger.warn(TSLog.error("Unknown activity-name in #triggerActivities: " + name));
            }
        }
        return list;
    }

    public boolean hasTriggerActivity(int activity) {
        // A linear search of the list, with the int boxed for the comparison. With the default
        // string, RUNNING returns true and DetectedActivity.STILL returns false.
        return _triggerActivities.contains(activity);
    }
}
