package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.PersistenceState
import com.dorbefen.locationmanager.util.Util
import org.json.JSONException
import org.json.JSONObject

/**
 * Live view over the persistence settings. Getters re-read state on every call, and each setter
 * commits its own editor immediately, so one assignment means one commit.
 */
class PersistenceConfig internal constructor(private val context: Context) {

    private val tsConfig: TSConfig get() = TSConfig.getInstance(context)
    private val state: PersistenceState get() = tsConfig.persistence()

    private inline fun edit(block: Editor.() -> Unit) {
        // Throws NullPointerException if edit() returns null. The block runs before commit, so if
        // the block throws, commit is never reached.
        val editor = tsConfig.edit()!!
        editor.block()
        editor.commit()
    }

    /** Set the maximum number of days to retain persisted records. */
    var maxDaysToPersist: Int
        get() = state.maxDaysToPersist
        set(value) = edit { persistence().setMaxDaysToPersist(value) }

    /** Set the maximum number of records to persist. */
    var maxRecordsToPersist: Int
        get() = state.maxRecordsToPersist
        set(value) = edit { persistence().setMaxRecordsToPersist(value) }

    /** Set what types of events get persisted. */
    var persistMode: PersistMode
        get() = PersistMode.fromValue(state.persistMode)
        set(value) = edit { persistence().setPersistMode(value.value) }

    /** Extra data stored with persisted records. */
    var extras: Map<String, Any>
        /**
         * Reading converts the stored JSON back into a map and may throw JSONException. Writing
         * wraps the given map in a new JSONObject before storing it, then commits at once like
         * every other setter.
         */
        @Throws(JSONException::class)
        get() = Util.toMap(state.extras)
        set(value) = edit { persistence().setExtras(JSONObject(value)) }

    /** Gets the location-template. */
    var locationTemplate: String
        get() = state.locationTemplate
        set(value) = edit { persistence().setLocationTemplate(value) }

    /** Gets geofence-template. */
    var geofenceTemplate: String
        get() = state.geofenceTemplate
        set(value) = edit { persistence().setGeofenceTemplate(value) }

    /**
     * Return the order in which stored locations are retrieved from the database.
     *
     * - `ASC` - Return the oldest location first. (the order that they were received)
     * - `DESC` - Return the newest location first.
     *
     * Defaults to ASC
     */
    var locationsOrderDirection: LocationsOrderDirection
        get() = LocationsOrderDirection.fromValue(state.locationsOrderDirection)
        set(value) = edit { persistence().setLocationsOrderDirection(value.value) }

    /** Disables recording of provider-change records. */
    var disableProviderChangeRecord: Boolean
        get() = state.disableProviderChangeRecord
        set(value) = edit { persistence().setDisableProviderChangeRecord(value) }
}
