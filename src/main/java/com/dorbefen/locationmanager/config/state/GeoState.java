/*
 * Holds one immutable snapshot of the geolocation settings: twenty scalar values plus a nested
 * LocationFilterState. Each field carries ConfigProp and ConfigSpec annotations that record its
 * flat key, its group, its default and its allowed range or choices. The constructor stores its
 * arguments without checking them against those annotations, so the declared limits hold only if
 * the caller keeps them. Two methods derive values from the stored fields. calculateDistanceFilter
 * scales distanceFilter by a rounded speed term unless elasticity is off, and
 * requestsLocationAlways tests the authorization string.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;
import com.dorbefen.locationmanager.config.util.AccuracyTranslator;

/** Immutable geolocation config state. */
@ConfigGroup("geolocation")
@CtorOrder({
  // scalars / top-level geolocation props
  "useCLLocationAccuracy",
  "distanceFilter",
  "desiredAccuracy",
  "locationUpdateInterval",
  "fastestLocationUpdateInterval",
  "locationTimeout",
  "deferTime",
  "disableElasticity",
  "elasticityMultiplier",
  "allowIdenticalLocations",
  "enableTimestampMeta",
  "useSignificantChangesOnly",
  "disableLocationAuthorizationAlert",
  "locationAuthorizationRequest",
  "stationaryRadius",
  "stopTimeout",
  "stopAfterElapsedMinutes",
  "geofenceProximityRadius",
  "geofenceInitialTriggerEntry",
  "geofenceModeHighAccuracy",
  // nested
  "filter",
})
public final class GeoState {
  // These defaults are the values the ConfigSpec annotations below refer to, so changing a
  // constant changes the declared default. The CtorOrder list above names the fields in the same
  // order as the constructor's parameters, so a new field must go in the same position in both.
  public static final boolean DEFAULT_USE_CLLOCATION_ACCURACY = false;
  public static final float DEFAULT_DISTANCE_FILTER = 10f;
  public static final int DEFAULT_DESIRED_ACCURACY = 100;
  public static final long DEFAULT_LOCATION_UPDATE_INTERVAL = 1000L;
  // This default of -1 lies exactly on the minLong of -1 that fastestLocationUpdateInterval's spec
  // allows.
  public static final long DEFAULT_FASTEST_LOCATION_UPDATE_INTERVAL = -1L;
  public static final int DEFAULT_LOCATION_TIMEOUT = 60;
  public static final long DEFAULT_DEFER_TIME = 0L;
  public static final boolean DEFAULT_DISABLE_ELASTICITY = false;
  public static final float DEFAULT_ELASTICITY_MULTIPLIER = 1f;
  public static final boolean DEFAULT_ALLOW_IDENTICAL_LOCATIONS = false;
  public static final boolean DEFAULT_ENABLE_TIMESTAMP_META = false;
  public static final boolean DEFAULT_USE_SIGNIFICANT_CHANGES_ONLY = false;
  public static final boolean DEFAULT_DISABLE_LOCATION_AUTHORIZATION_ALERT = false;
  public static final int DEFAULT_STATIONARY_RADIUS = 150;
  // This constant serves as the minLong for stationaryRadius, so the allowed values run from 25 to
  // 1000, and the default of 150 lies inside that range.
  public static final int MINIMUM_STATIONARY_RADIUS = 25;
  public static final long DEFAULT_STOP_TIMEOUT = 5;
  public static final int DEFAULT_STOP_AFTER_ELAPSED_MINUTES = 0;
  public static final long DEFAULT_GEOFENCE_PROXIMITY_RADIUS = 1000L;
  public static final boolean DEFAULT_GEOFENCE_INITIAL_TRIGGER_ENTRY = true;
  public static final boolean DEFAULT_GEOFENCE_MODE_HIGH_ACCURACY = false;

  public static final int TRACKING_MODE_GEOFENCE = 0;
  public static final int TRACKING_MODE_LOCATION = 1;

  @ConfigProp(flat = "useCLLocationAccuracy", group = "geolocation")
  @ConfigSpec(defaultBoolean = DEFAULT_USE_CLLOCATION_ACCURACY, hasDefaultBoolean = true)
  public final boolean useCLLocationAccuracy;

  // The field is a float, but its spec gives double bounds of 0 to 100000; the float default
  // widens to double inside the annotation. It is the base value that calculateDistanceFilter
  // scales.
  @ConfigProp(flat = "distanceFilter", group = "geolocation")
  @ConfigSpec(defaultDouble = DEFAULT_DISTANCE_FILTER, hasDefaultDouble = true, minDouble = 0, maxDouble = 100000)
  public final float distanceFilter;

  // The range admits negatives down to -3000. The raw number is kept here and is converted only
  // when androidDesiredAccuracy is called.
  @ConfigProp(flat = "desiredAccuracy", group = "geolocation")
  @ConfigSpec(defaultInt = DEFAULT_DESIRED_ACCURACY, hasDefaultInt = true, minLong = -3000, maxLong = 10000)
  public final int desiredAccuracy;

  @ConfigProp(flat = "locationUpdateInterval", group = "geolocation")
  @ConfigSpec(defaultLong = DEFAULT_LOCATION_UPDATE_INTERVAL, hasDefaultLong = true, minLong = 0, maxLong = 86400000)
  public final long locationUpdateInterval;

  @ConfigProp(flat = "fastestLocationUpdateInterval", group = "geolocation")
  @ConfigSpec(defaultLong = DEFAULT_FASTEST_LOCATION_UPDATE_INTERVAL, hasDefaultLong = true, minLong = -1, maxLong = 86400000)
  public final long fastestLocationUpdateInterval;

  @ConfigProp(flat = "locationTimeout", group = "geolocation")
  @ConfigSpec(defaultInt = DEFAULT_LOCATION_TIMEOUT, hasDefaultInt = true, minLong = 0, maxLong = 600)
  public final int locationTimeout;

  @ConfigProp(flat = "deferTime", group = "geolocation")
  @ConfigSpec(defaultLong = DEFAULT_DEFER_TIME, hasDefaultLong = true, minLong = 0, maxLong = 3600000)
  public final long deferTime;

  @ConfigProp(flat = "disableElasticity", group = "geolocation")
  @ConfigSpec(defaultBoolean = DEFAULT_DISABLE_ELASTICITY, hasDefaultBoolean = true)
  public final boolean disableElasticity;

  // The allowed range is 0 to 10. At 0, calculateDistanceFilter returns distanceFilter unchanged
  // for any speed, just as it does when disableElasticity is true.
  @ConfigProp(flat = "elasticityMultiplier", group = "geolocation")
  @ConfigSpec(defaultDouble = DEFAULT_ELASTICITY_MULTIPLIER, hasDefaultDouble = true, minDouble = 0, maxDouble = 10)
  public final float elasticityMultiplier;

  @ConfigProp(flat = "allowIdenticalLocations", group = "geolocation")
  @ConfigSpec(defaultBoolean = DEFAULT_ALLOW_IDENTICAL_LOCATIONS, hasDefaultBoolean = true)
  public final boolean allowIdenticalLocations;

  @ConfigProp(flat = "enableTimestampMeta", group = "geolocation")
  @ConfigSpec(defaultBoolean = DEFAULT_ENABLE_TIMESTAMP_META, hasDefaultBoolean = true)
  public final boolean enableTimestampMeta;

  @ConfigProp(flat = "useSignificantChangesOnly", group = "geolocation")
  @ConfigSpec(defaultBoolean = DEFAULT_USE_SIGNIFICANT_CHANGES_ONLY, hasDefaultBoolean = true)
  public final boolean useSignificantChangesOnly;

  @ConfigProp(flat = "disableLocationAuthorizationAlert", group = "geolocation")
  @ConfigSpec(defaultBoolean = DEFAULT_DISABLE_LOCATION_AUTHORIZATION_ALERT, hasDefaultBoolean = true)
  public final boolean disableLocationAuthorizationAlert;

  // The spec allows only "Always", "WhenInUse" or "Any", with "Always" as the default. The
  // constructor does not enforce this, and requestsLocationAlways compares the string without
  // regard to case.
  @ConfigProp(flat = "locationAuthorizationRequest", group = "geolocation")
  @ConfigSpec(defaultString = "Always", hasDefaultString = true, oneOf = {"Always", "WhenInUse", "Any"})
  public final String locationAuthorizationRequest;

  @ConfigProp(flat = "stationaryRadius", group = "geolocation")
  @ConfigSpec(defaultInt = DEFAULT_STATIONARY_RADIUS, hasDefaultInt = true, minLong = MINIMUM_STATIONARY_RADIUS, maxLong = 1000)
  public final int stationaryRadius;

  @ConfigProp(flat = "stopTimeout", group = "geolocation")
  @ConfigSpec(defaultLong = DEFAULT_STOP_TIMEOUT, hasDefaultLong = true, minLong = 0, maxLong = 1440)
  public final long stopTimeout;

  @ConfigProp(flat = "stopAfterElapsedMinutes", group = "geolocation")
  @ConfigSpec(defaultLong = DEFAULT_STOP_AFTER_ELAPSED_MINUTES, hasDefaultLong = true, minLong = 0, maxLong = 10080)
  public final long stopAfterElapsedMinutes;

  @ConfigProp(flat = "geofenceProximityRadius", group = "geolocation")
  @ConfigSpec(defaultLong = DEFAULT_GEOFENCE_PROXIMITY_RADIUS, hasDefaultLong = true, minLong = 0, maxLong = 500000)
  public final long geofenceProximityRadius;

  @ConfigProp(flat = "geofenceInitialTriggerEntry", group = "geolocation")
  @ConfigSpec(defaultBoolean = DEFAULT_GEOFENCE_INITIAL_TRIGGER_ENTRY, hasDefaultBoolean = true)
  public final boolean geofenceInitialTriggerEntry;

  @ConfigProp(flat = "geofenceModeHighAccuracy", group = "geolocation")
  @ConfigSpec(defaultBoolean = DEFAULT_GEOFENCE_MODE_HIGH_ACCURACY, hasDefaultBoolean = true)
  public final boolean geofenceModeHighAccuracy;

  // This is the only field here with an empty flat key and an explicit key, and it has no
  // ConfigSpec, so no default is declared for it in this class. Its own fields are described in
  // LocationFilterState under the group "geolocation.filter".
  @ConfigProp(flat = "", group = "geolocation", key = "filter")
  public final LocationFilterState filter;

  // Assigns each argument straight to its field. There is no range check and no null check, and
  // the nested filter is stored by reference.
  public GeoState(
      boolean useCLLocationAccuracy,
      float distanceFilter,
      int desiredAccuracy,
      long locationUpdateInterval,
      long fastestLocationUpdateInterval,
      int locationTimeout,
      long deferTime,
      boolean disableElasticity,
      float elasticityMultiplier,
      boolean allowIdenticalLocations,
      boolean enableTimestampMeta,
      boolean useSignificantChangesOnly,
      boolean disableLocationAuthorizationAlert,
      String locationAuthorizationRequest,
      int stationaryRadius,
      long stopTimeout,
      long stopAfterElapsedMinutes,
      long geofenceProximityRadius,
      boolean geofenceInitialTriggerEntry,
      boolean geofenceModeHighAccuracy,
      LocationFilterState filter) {
    this.useCLLocationAccuracy = useCLLocationAccuracy;
    this.distanceFilter = distanceFilter;
    this.desiredAccuracy = desiredAccuracy;
    this.locationUpdateInterval = locationUpdateInterval;
    this.fastestLocationUpdateInterval = fastestLocationUpdateInterval;
    this.locationTimeout = locationTimeout;
    this.deferTime = deferTime;
    this.disableElasticity = disableElasticity;
    this.elasticityMultiplier = elasticityMultiplier;
    this.allowIdenticalLocations = allowIdenticalLocations;
    this.enableTimestampMeta = enableTimestampMeta;
    this.useSignificantChangesOnly = useSignificantChangesOnly;
    this.disableLocationAuthorizationAlert = disableLocationAuthorizationAlert;
    this.locationAuthorizationRequest = locationAuthorizationRequest;
    this.stationaryRadius = stationaryRadius;
    this.stopTimeout = stopTimeout;
    this.stopAfterElapsedMinutes = stopAfterElapsedMinutes;
    this.geofenceProximityRadius = geofenceProximityRadius;
    this.geofenceInitialTriggerEntry = geofenceInitialTriggerEntry;
    this.geofenceModeHighAccuracy = geofenceModeHighAccuracy;
    this.filter = filter;
  }

  /** Cross-platform accuracy int → Android constant. */
  public int androidDesiredAccuracy() {
    // Recomputes the value from desiredAccuracy on every call; nothing is cached.
    return AccuracyTranslator.toAndroid(desiredAccuracy);
  }

  // Returns a speed-adjusted distance filter. A speed of zero or below, or a true
  // disableElasticity, short-circuits to the configured distanceFilter with no scaling.
  public float calculateDistanceFilter(float speed) {
    if (speed <= 0 || disableElasticity) return distanceFilter;

    // Multiplying by 5 and then dividing by 5 again cancels out, so roundedValue is speed/5
    // rounded half up to a whole number. For speed 12: 12/5 = 2.4, plus 0.5 gives 2.9, which
    // floors to 2. For speed 2: 0.4 + 0.5 = 0.9 floors to 0. For speed 2.5: 0.5 + 0.5 = 1.0 gives
    // 1.
    final double UPDATE_INTERVAL_IN_KILOMETERS = 5.0;
    final float roundedValue = (float) ((Math.floor((speed / UPDATE_INTERVAL_IN_KILOMETERS) + 0.5) * UPDATE_INTERVAL_IN_KILOMETERS) / UPDATE_INTERVAL_IN_KILOMETERS);
    float maxElasticity = (roundedValue < 0) ? 0 : roundedValue;

    // The result equals distanceFilter × (1 + elasticityMultiplier × the rounded term). With
    // distanceFilter 10 and multiplier 1, speed 12 gives 10 + 10·1·2 = 30, speed 2.5 gives 20, and
    // speed 2 leaves 10.
    return distanceFilter + (distanceFilter * elasticityMultiplier * maxElasticity);
  }

  // Returns the same reference the constructor received, which is null if null was passed.
  public LocationFilterState filter() { return filter; }

  public boolean requestsLocationAlways() {
    // Matches "Always" in any case, such as "always" or "ALWAYS"; "WhenInUse" and "Any" give
    // false. A null locationAuthorizationRequest throws a NullPointerException, because
    // equalsIgnoreCase is called on it.
    return locationAuthorizationRequest.equalsIgnoreCase("Always");
  }
}
