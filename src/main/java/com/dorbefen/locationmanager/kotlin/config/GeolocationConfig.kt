/*
 * Reads and writes geolocation settings on the shared TSConfig, resolving the instance from the
 * context on every access. Getters read the current geo state and convert enum-backed fields
 * through fromValue; for example, a stored desiredAccuracy of 101 is not among 100, 102, 104 or
 * 105, so it reads back as MEDIUM. Each setter opens an editor, changes one geo field and commits
 * at once. The nested filter accessor is built once from the same context. Batched changes instead
 * go through GeolocationConfigEditor inside Config.edit.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.GeoState

// Type-safe accessor for geolocation configuration (read and write)
class GeolocationConfig(private val context: Context) {

    /** Location filter configuration */
    val filter = LocationFilterConfig(context)

    /**
     * Looked up on each access, not cached in a field.
     */
    private val tsConfig: TSConfig
        get() = TSConfig.getInstance(context)

    /**
     * Fetched fresh for every getter, so each read reflects the latest committed geo state.
     */
    private val state: GeoState
        get() = tsConfig.geo()

    /**
     * Wraps a single setter change in its own edit-and-commit.
     */
    private inline fun edit(block: Editor.() -> Unit) {
        tsConfig.edit().apply {
            block()
            // Skipped if block throws, which leaves that change uncommitted.
            commit()
        }
    }

    // Accuracy & Distance
    var desiredAccuracy: DesiredAccuracy
        get() = DesiredAccuracy.fromValue(state.desiredAccuracy)
        set(value) = edit { geo().setDesiredAccuracy(value.value) }

    var distanceFilter: Float
        get() = state.distanceFilter
        set(value) = edit { geo().setDistanceFilter(value) }

    var locationTimeout: Int
        get() = state.locationTimeout
        set(value) = edit { geo().setLocationTimeout(value) }

    // Intervals & Timing
    var locationUpdateInterval: Long
        get() = state.locationUpdateInterval
        set(value) = edit { geo().setLocationUpdateInterval(value) }

    var fastestLocationUpdateInterval: Long
        get() = state.fastestLocationUpdateInterval
        set(value) = edit { geo().setFastestLocationUpdateInterval(value) }

    var deferTime: Long
        get() = state.deferTime
        set(value) = edit { geo().setDeferTime(value) }

    var useSignificantChangesOnly: Boolean
        get() = state.useSignificantChangesOnly
        set(value) = edit { geo().setUseSignificantChangesOnly(value) }

    // Stop Conditions
    var stopTimeout: Long
        get() = state.stopTimeout
        set(value) = edit { geo().setStopTimeout(value) }

    var stationaryRadius: Int
        get() = state.stationaryRadius
        set(value) = edit { geo().setStationaryRadius(value) }

    var stopAfterElapsedMinutes: Long
        get() = state.stopAfterElapsedMinutes
        set(value) = edit { geo().setStopAfterElapsedMinutes(value) }

    // Disable Elasticity
    var disableElasticity: Boolean
        get() = state.disableElasticity
        set(value) = edit { geo().setDisableElasticity(value) }

    /**
     * Stored as given regardless of disableElasticity; the two are separate geo fields.
     */
    var elasticityMultiplier: Float
        get() = state.elasticityMultiplier
        set(value) = edit { geo().setElasticityMultiplier(value) }

    // Location Authorization
    var disableLocationAuthorizationAlert: Boolean
        get() = state.disableLocationAuthorizationAlert
        set(value) = edit { geo().setDisableLocationAuthorizationAlert(value) }

    /**
     * Converted through LocationAuthorizationRequest.fromValue, which defines what unrecognised
     * stored values read back as.
     */
    var locationAuthorizationRequest: LocationAuthorizationRequest
        get() = LocationAuthorizationRequest.fromValue(state.locationAuthorizationRequest)
        set(value) = edit { geo().setLocationAuthorizationRequest(value.value) }

    // Geofencing
    var geofenceProximityRadius: Long
        get() = state.geofenceProximityRadius
        set(value) = edit { geo().setGeofenceProximityRadius(value) }

    var geofenceInitialTriggerEntry: Boolean
        get() = state.geofenceInitialTriggerEntry
        set(value) = edit { geo().setGeofenceInitialTriggerEntry(value) }

    var geofenceModeHighAccuracy: Boolean
        get() = state.geofenceModeHighAccuracy
        set(value) = edit { geo().setGeofenceModeHighAccuracy(value) }

    // Other
    var allowIdenticalLocations: Boolean
        get() = state.allowIdenticalLocations
        set(value) = edit { geo().setAllowIdenticalLocations(value) }

    /**
     * Like every setter in this class, assigning this commits immediately, so setting several
     * fields one after another costs one commit each.
     */
    var enableTimestampMeta: Boolean
        get() = state.enableTimestampMeta
        set(value) = edit { geo().setEnableTimestampMeta(value) }
}
