/*
 * Holds persistence settings as an immutable value: an age limit and a count limit, a persist
 * mode, extra JSON, two templates, a sort direction and the disableProviderChangeRecord flag. Each
 * field carries a flat key, the group "persistence" and a default taken from the constants above
 * it, and some add a lower bound or a list of allowed values. The CtorOrder list matches the
 * constructor's parameter order, and the two has-template methods answer from the stored
 * templates.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

import org.json.JSONObject;

/**
 * Immutable persistence configuration.
 */
@ConfigGroup("persistence")
@CtorOrder({"maxDaysToPersist", "maxRecordsToPersist", "persistMode", "extras",
        "locationTemplate", "geofenceTemplate", "locationsOrderDirection",
        "disableProviderChangeRecord"})
public final class PersistenceState {

    // Annotation attributes must be compile-time constants, so the defaults referenced below are
    // declared as static final primitives and strings.
    public static final int DEFAULT_MAX_DAYS_TO_PERSIST   = 1;
    public static final int DEFAULT_MAX_RECORDS_TO_PERSIST = -1;
    public static final String DEFAULT_LOCATION_TEMPLATE   = "";
    public static final String DEFAULT_GEOFENCE_TEMPLATE   = "";
    public static final String DEFAULT_LOCATIONS_ORDER_DIRECTION = "ASC";

    // ── Transport defaults ───────────────────────────────────────────────────
    public static final int DEFAULT_MAX_BATCH_SIZE            = -1;
    public static final boolean DEFAULT_AUTO_SYNC             = true;
    public static final Integer DEFAULT_AUTO_SYNC_THRESHOLD   = 0;
    public static final boolean DEFAULT_BATCH_SYNC            = false;
    public static final String DEFAULT_HTTP_METHOD            = "POST";
    public static final String DEFAULT_HTTP_ROOT_PROPERTY     = "location";
    public static final int DEFAULT_HTTP_TIMEOUT              = 60000;
    public static final String DEFAULT_URL                   = "";

    // The oneOf list on persistMode names these same four values as strings, so a new mode has to
    // go in both places; since one mode is -1 and another 2, the modes do not form an ordered
    // range.
    public static final int PERSIST_MODE_NONE        = 0;
    public static final int PERSIST_MODE_LOCATION    = 1;
    public static final int PERSIST_MODE_GEOFENCE    = -1;
    public static final int PERSIST_MODE_ALL         = 2;

    @ConfigProp(flat = "maxDaysToPersist",
            group = "persistence")
    @ConfigSpec(defaultInt = DEFAULT_MAX_DAYS_TO_PERSIST, hasDefaultInt = true, minLong = 0L)
    public final int maxDaysToPersist;

    // The lower bound is -1 rather than 0, so the default of -1 is allowed and stays separate from
    // every count of zero or more.
    @ConfigProp(flat = "maxRecordsToPersist",
            group = "persistence")
    @ConfigSpec(defaultInt = DEFAULT_MAX_RECORDS_TO_PERSIST, hasDefaultInt = true, minLong = -1L)
    public final int maxRecordsToPersist;

    @ConfigProp(flat = "persistMode",
            group = "persistence")
    @ConfigSpec(defaultInt = PERSIST_MODE_ALL, hasDefaultInt = true,
            oneOf = {"2", "1", "0", "-1"})
    public final int persistMode;

    // The JSONObject is stored by reference with no null check; the field is final, but the object
    // it points to can still be changed by whoever holds it, including the caller that passed it
    // in.
    @ConfigProp(flat = "extras",
            group = "persistence")
    @ConfigSpec(defaultJson = "{}", hasDefaultJson = true)
    public final JSONObject extras;

    @ConfigProp(flat = "locationTemplate",
            group = "persistence")
    @ConfigSpec(defaultString = DEFAULT_LOCATION_TEMPLATE, hasDefaultString = true)
    public final String locationTemplate;

    @ConfigProp(flat = "geofenceTemplate",
            group = "persistence")
    @ConfigSpec(defaultString = DEFAULT_GEOFENCE_TEMPLATE, hasDefaultString = true)
    public final String geofenceTemplate;

    // Only "ASC" and "DESC" are listed as allowed, and the default is "ASC"; the constructor
    // itself does not check the value.
    @ConfigProp(flat = "locationsOrderDirection",
            group = "persistence")
    @ConfigSpec(defaultString = DEFAULT_LOCATIONS_ORDER_DIRECTION, hasDefaultString = true,
            oneOf = {"ASC", "DESC"})
    public final String locationsOrderDirection;

    @ConfigProp(flat = "disableProviderChangeRecord",
            group = "persistence")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean disableProviderChangeRecord;

    public PersistenceState(int maxDaysToPersist, int maxRecordsToPersist, int persistMode,
                            JSONObject extras, String locationTemplate, String geofenceTemplate,
                            String locationsOrderDirection, boolean disableProviderChangeRecord) {
        this.maxDaysToPersist = maxDaysToPersist;
        this.maxRecordsToPersist = maxRecordsToPersist;
        this.persistMode = persistMode;
        this.extras = extras;
        this.locationTemplate = locationTemplate;
        this.geofenceTemplate = geofenceTemplate;
        this.locationsOrderDirection = locationsOrderDirection;
        this.disableProviderChangeRecord = disableProviderChangeRecord;
    }

    // An empty template counts as absent, so with the empty defaults both methods return false;
    // they call isEmpty directly and so need a non-null template.
    public boolean hasGeofenceTemplate() { return !geofenceTemplate.isEmpty(); }
    public boolean hasLocationTemplate()  { return !locationTemplate.isEmpty(); }
}
