/*
 * Collects edits to the geolocation group through chained setters, each recording one key and
 * value with the inherited put and returning the same editor. A nested filter editor is created
 * lazily by filter() from base.filter and put under "filter" once, so later filter edits all go
 * through that one instance. adjustValue reshapes two keys: desiredAccuracy becomes an int and is
 * mapped through AccuracyTranslator.toCL when useCLLocationAccuracy is on, and a filter held as a
 * LocationFilterEditor is replaced by its build() result. When explicit tracking is on, an
 * explicit desiredAccuracy that does not translate to high accuracy also switches the filter
 * policy to pass-through unless a filter was set explicitly.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.config.util.AccuracyTranslator;
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy;

import org.json.JSONObject;

/**
 * Editor for the {@code geolocation.*} group.
 * <ul>
 *   <li>{@code desiredAccuracy}: translated with {@link AccuracyTranslator#toCL} when
 *       {@code useCLLocationAccuracy} is set.
 *   <li>{@code filter} accepts a {@link LocationFilterEditor}, which is built on write.
 * </ul>
 */
public final class GeoEditor extends AbstractGroupEditor<GeoState> {

    /**
     * Delegates with trackExplicit set to true, which lets the pass-through filter rule in
     * adjustValue apply.
     */
    public GeoEditor(GeoState geoState) {
        this(geoState, true);
    }

    public GeoEditor(GeoState geoState, boolean trackExplicit) {
        super("geolocation", geoState, trackExplicit);
    }

    /**
     * Null until the first filter() call, then kept as the same instance for the life of this
     * editor.
     */
    private LocationFilterEditor filterEditor;

    public GeoEditor setAllowIdenticalLocations(boolean allowIdenticalLocations) {
        put("allowIdenticalLocations", allowIdenticalLocations);
        return this;
    }

    public GeoEditor setDeferTime(long deferTime) {
        put("deferTime", deferTime);
        return this;
    }

    public GeoEditor setDesiredAccuracy(int accuracy) {
        put("desiredAccuracy", accuracy);
        return this;
    }

    public GeoEditor setDisableElasticity(boolean disableElasticity) {
        put("disableElasticity", disableElasticity);
        return this;
    }

    public GeoEditor setDisableLocationAuthorizationAlert(boolean disableLocationAuthorizationAlert) {
        put("disableLocationAuthorizationAlert", disableLocationAuthorizationAlert);
        return this;
    }

    public GeoEditor setDistanceFilter(float distanceFilter) {
        put("distanceFilter", distanceFilter);
        return this;
    }

    public GeoEditor setElasticityMultiplier(float elasticityMultiplier) {
        put("elasticityMultiplier", elasticityMultiplier);
        return this;
    }

    public GeoEditor setEnableTimestampMeta(boolean enableTimestampMeta) {
        put("enableTimestampMeta", enableTimestampMeta);
        return this;
    }

    public GeoEditor setFastestLocationUpdateInterval(long fastestLocationUpdateInterval) {
        put("fastestLocationUpdateInterval", fastestLocationUpdateInterval);
        return this;
    }

    /**
     * Neither setFilter overload touches filterEditor, so a later filter() call still creates a
     * new editor and puts it under the same "filter" key.
     */
    public GeoEditor setFilter(JSONObject filter) {
        put("filter", filter);
        return this;
    }

    public GeoEditor setFilter(LocationFilterState filter) {
        put("filter", filter);
        return this;
    }

    public GeoEditor setGeofenceInitialTriggerEntry(boolean geofenceInitialTriggerEntry) {
        put("geofenceInitialTriggerEntry", geofenceInitialTriggerEntry);
        return this;
    }

    public GeoEditor setGeofenceModeHighAccuracy(boolean geofenceModeHighAccuracy) {
        put("geofenceModeHighAccuracy", geofenceModeHighAccuracy);
        return this;
    }

    public GeoEditor setGeofenceProximityRadius(long geofenceProximityRadius) {
        put("geofenceProximityRadius", geofenceProximityRadius);
        return this;
    }

    public GeoEditor setLocationAuthorizationRequest(String locationAuthorizationRequest) {
        put("locationAuthorizationRequest", locationAuthorizationRequest);
        return this;
    }

    public GeoEditor setLocationTimeout(int locationTimeout) {
        put("locationTimeout", locationTimeout);
        return this;
    }

    public GeoEditor setLocationUpdateInterval(long locationUpdateInterval) {
        put("locationUpdateInterval", locationUpdateInterval);
        return this;
    }

    public GeoEditor setStationaryRadius(int stationaryRadius) {
        put("stationaryRadius", stationaryRadius);
        return this;
    }

    public GeoEditor setStopAfterElapsedMinutes(long stopAfterElapsedMinutes) {
        put("stopAfterElapsedMinutes", stopAfterElapsedMinutes);
        return this;
    }

    public GeoEditor setStopTimeout(long stopTimeout) {
        put("stopTimeout", stopTimeout);
        return this;
    }

    public GeoEditor setUseCLLocationAccuracy(boolean useCLLocationAccuracy) {
        put("useCLLocationAccuracy", useCLLocationAccuracy);
        return this;
    }

    public GeoEditor setUseSignificantChangesOnly(boolean useSignificantChangesOnly) {
        put("useSignificantChangesOnly", useSignificantChangesOnly);
        return this;
    }

    /**
     * On first call the nested editor gets base.filter and this editor's trackExplicit flag and is
     * registered under "filter"; later calls return it without another put.
     */
    public LocationFilterEditor filter() {
        if (filterEditor == null) {
            filterEditor = new LocationFilterEditor(base.filter, trackExplicit);
            put("filter", filterEditor);
        }
        return filterEditor;
    }

    @Override
    public Object adjustValue(FieldIndex.Meta fm, Object value) {
        if ("desiredAccuracy".equals(fm.key)) {
            // Passes the base state's useCLLocationAccuracy as the fallback when no override for
            // that key is found.
            boolean useCL = overrideOr("useCLLocationAccuracy", base.useCLLocationAccuracy);
            // Any Number is truncated by intValue, so 10.7 becomes 10; other values must parse as
            // an int from their string form, or Integer.parseInt throws NumberFormatException.
            int raw = (value instanceof Number) ? ((Number) value).intValue()
                    : Integer.parseInt(String.valueOf(value));
            // An explicit non-100 accuracy without an explicit filter switches the filter to pass-through.
            if (trackExplicit && wasExplicitlySet("desiredAccuracy")
                    && !wasExplicitlySet("filter")
                    && AccuracyTranslator.translateIfNeeded(raw, useCL)
                            != AccuracyTranslator.PRIORITY_HIGH_ACCURACY) {
                // filter() both creates and registers the nested editor if needed before the
                // policy is set, and the check runs each time desiredAccuracy is adjusted while
                // the conditions hold.
                filter().setPolicy(LocationFilterPolicy.PassThrough.id);
            }
            // Uses the same useCL flag as the translateIfNeeded check above, so the pass-through
            // decision and the stored value agree on whether translation applies.
            return useCL ? AccuracyTranslator.toCL(raw) : raw;
        }
        // Covers the editor put by filter() as well as one passed in directly; JSONObject or
        // LocationFilterState values fall through unchanged.
        if ("filter".equals(fm.key) && value instanceof LocationFilterEditor) {
            return ((LocationFilterEditor) value).build();
        }
        return value;
    }
}
