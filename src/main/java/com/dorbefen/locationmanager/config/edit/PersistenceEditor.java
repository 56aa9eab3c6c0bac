/*
 * Records persistence group values through chained setters, each putting one key and returning
 * this editor. Only setPersistMode checks its argument: a value that matches none of the four
 * PersistenceState mode constants is replaced by PERSIST_MODE_ALL before it is stored.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.PersistenceState;

import org.json.JSONObject;

/** Editor for the {@code persistence.*} group. */
public final class PersistenceEditor extends AbstractGroupEditor<PersistenceState> {

    /**
     * Delegates with trackExplicit set to true.
     */
    public PersistenceEditor(PersistenceState persistenceState) {
        this(persistenceState, true);
    }

    public PersistenceEditor(PersistenceState persistenceState, boolean trackExplicit) {
        super("persistence", persistenceState, trackExplicit);
    }

    public PersistenceEditor setDisableProviderChangeRecord(boolean disableProviderChangeRecord) {
        put("disableProviderChangeRecord", disableProviderChangeRecord);
        return this;
    }

    /**
     * The JSONObject is passed to put as given, without copying or checking its contents.
     */
    public PersistenceEditor setExtras(JSONObject extras) {
        put("extras", extras);
        return this;
    }

    public PersistenceEditor setGeofenceTemplate(String geofenceTemplate) {
        put("geofenceTemplate", geofenceTemplate);
        return this;
    }

    public PersistenceEditor setLocationTemplate(String locationTemplate) {
        put("locationTemplate", locationTemplate);
        return this;
    }

    public PersistenceEditor setLocationsOrderDirection(String locationsOrderDirection) {
        put("locationsOrderDirection", locationsOrderDirection);
        return this;
    }

    public PersistenceEditor setMaxDaysToPersist(int maxDaysToPersist) {
        put("maxDaysToPersist", maxDaysToPersist);
        return this;
    }

    public PersistenceEditor setMaxRecordsToPersist(int maxRecordsToPersist) {
        put("maxRecordsToPersist", maxRecordsToPersist);
        return this;
    }

    public PersistenceEditor setPersistMode(int persistMode) {
        // Anything other than -1, 0, 1 or 2 falls back to 2.
        if (persistMode != PersistenceState.PERSIST_MODE_ALL
                && persistMode != PersistenceState.PERSIST_MODE_LOCATION
                && persistMode != PersistenceState.PERSIST_MODE_NONE
                && persistMode != PersistenceState.PERSIST_MODE_GEOFENCE) {
            // For example, 7 or -5 is stored as PERSIST_MODE_ALL; the comparison uses the
            // constants, so it follows them if their values change.
            persistMode = PersistenceState.PERSIST_MODE_ALL;
        }
        put("persistMode", persistMode);
        return this;
    }
}
