/*
 * Holds the immutable settings for the location filter that GeoState keeps in its filter field.
 * The group "geolocation.filter" joins GeoState's group "geolocation" with that field's key
 * "filter". Every field has an empty flat key, unlike GeoState's scalars, and its ConfigSpec
 * supplies the default and the bounds. The constructor stores twelve values, in CtorOrder order,
 * without checking them.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

/** Immutable LocationFilter config state. */
@ConfigGroup("geolocation.filter")
@CtorOrder({ "useKalman",
        "odometerUseKalmanFilter",
        "filterDebug",
        "kalmanDebug",
        "kalmanProfile",
        "policy",
        "maxImpliedSpeed",
        "maxBurstDistance",
        "burstWindow",
        "odometerAccuracyThreshold",
        "trackingAccuracyThreshold",
        "rollingWindow"
})
public final class LocationFilterState {
    // These defaults are the values the ConfigSpec annotations refer to, with one exception:
    // useKalman's default is written as a literal instead of DEFAULT_USE_KALMAN.
    public static final boolean DEFAULT_USE_KALMAN = true;
    public static final boolean DEFAULT_ODOMETER_USE_KALMAN = true;
    public static final boolean DEFAULT_FILTER_DEBUG = false;
    public static final boolean DEFAULT_KALMAN_DEBUG = false;
    public static final int DEFAULT_KALMAN_PROFILE = 0;
    public static final int DEFAULT_POLICY = 2;
    public static final double DEFAULT_MAX_IMPLIED_SPEED = 60.0;
    public static final double DEFAULT_MAX_BURST_DISTANCE = 300.0;
    public static final double DEFAULT_BURST_WINDOW = 10.0;
    public static final double DEFAULT_ODOMETER_ACCURACY_THRESH = 20.0;
    public static final double DEFAULT_TRACKING_ACCURACY_THRESH = 100.0;
    public static final int DEFAULT_ROLLING_WINDOW = 5;

    // The literal true currently equals DEFAULT_USE_KALMAN, so changing that constant alone would
    // not change the declared default; edit both together.
    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultBoolean = true, hasDefaultBoolean = true)
    public final boolean useKalman;

    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultBoolean = DEFAULT_ODOMETER_USE_KALMAN, hasDefaultBoolean = true)
    public final boolean odometerUseKalmanFilter;

    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultBoolean = DEFAULT_FILTER_DEBUG, hasDefaultBoolean = true)
    public final boolean filterDebug;

    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultBoolean = DEFAULT_KALMAN_DEBUG, hasDefaultBoolean = true)
    public final boolean kalmanDebug;

    // kalmanProfile is an int code bounded to 0 through 3, with 0 as the default. policy, the next
    // field, is bounded to 0 through 2, and its default of 2 sits at the top of that range.
    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultInt = DEFAULT_KALMAN_PROFILE, hasDefaultInt = true, minLong = 0, maxLong = 3)
    public final int kalmanProfile;

    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultInt = DEFAULT_POLICY, hasDefaultInt = true, minLong = 0, maxLong = 2)
    public final int policy;

    // Bounded to 1 through 200, with a default of 60; the lower bound of 1 keeps the value above
    // zero.
    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultDouble = DEFAULT_MAX_IMPLIED_SPEED, hasDefaultDouble = true, minDouble = 1.0, maxDouble = 200.0)
    public final double maxImpliedSpeed;

    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultDouble = DEFAULT_MAX_BURST_DISTANCE, hasDefaultDouble = true, minDouble = 5.0, maxDouble = 2000.0)
    public final double maxBurstDistance;

    // The lower bound of 0.2 keeps burstWindow above zero, just as maxBurstDistance above cannot
    // go below 5.
    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultDouble = DEFAULT_BURST_WINDOW, hasDefaultDouble = true, minDouble = 0.2, maxDouble = 120.0)
    public final double burstWindow;

    // The odometer and tracking thresholds share the range 0 to 500 but have different defaults:
    // 20 for the odometer and 100 for tracking.
    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultDouble = DEFAULT_ODOMETER_ACCURACY_THRESH, hasDefaultDouble = true, minDouble = 0.0, maxDouble = 500.0)
    public final double odometerAccuracyThreshold;

    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultDouble = DEFAULT_TRACKING_ACCURACY_THRESH, hasDefaultDouble = true, minDouble = 0.0, maxDouble = 500.0)
    public final double trackingAccuracyThreshold;

    // Bounded to 3 through 20, with a default of 5.
    @ConfigProp(flat = "", group = "geolocation.filter")
    @ConfigSpec(defaultInt = DEFAULT_ROLLING_WINDOW, hasDefaultInt = true, minLong = 3, maxLong = 20)
    public final int rollingWindow;

    public LocationFilterState(boolean useKalman,
                               boolean odometerUseKalmanFilter,
                               boolean filterDebug,
                               boolean kalmanDebug,
                               int kalmanProfile,
                               int policy,
                               double maxImpliedSpeed,
                               double maxBurstDistance,
                               double burstWindow,
                               double odometerAccuracyThreshold,
                               double trackingAccuracyThreshold,
                               int rollingWindow) {
        // Plain field assignments; the ranges in the specs are not enforced here.
        this.useKalman = useKalman;
        this.odometerUseKalmanFilter = odometerUseKalmanFilter;
        this.filterDebug = filterDebug;
        this.kalmanDebug = kalmanDebug;
        this.kalmanProfile = kalmanProfile;
        this.policy = policy;
        this.maxImpliedSpeed = maxImpliedSpeed;
        this.maxBurstDistance = maxBurstDistance;
        this.burstWindow = burstWindow;
        this.odometerAccuracyThreshold = odometerAccuracyThreshold;
        this.trackingAccuracyThreshold = trackingAccuracyThreshold;
        this.rollingWindow = rollingWindow;
    }
}
