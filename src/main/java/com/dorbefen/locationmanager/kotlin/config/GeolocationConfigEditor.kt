package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * Write-only editor proxy for location processing configuration.
 * Group blocks see setters and [filter]; reading a property throws.
 */
class GeolocationConfigEditor internal constructor(
    private val editor: Editor
) {
    /** Nested location filter editor (same editor instance as outer edit block). */
    val filter: LocationFilterConfigEditor =
        LocationFilterConfigEditor(editor)

    /** @see GeolocationConfig.desiredAccuracy */
    var desiredAccuracy: DesiredAccuracy
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setDesiredAccuracy(value.value) }

    /** @see GeolocationConfig.distanceFilter */
    var distanceFilter: Float
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setDistanceFilter(value) }

    /** @see GeolocationConfig.locationTimeout */
    var locationTimeout: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setLocationTimeout(value) }

    /** @see GeolocationConfig.locationUpdateInterval */
    var locationUpdateInterval: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setLocationUpdateInterval(value) }

    /** @see GeolocationConfig.fastestLocationUpdateInterval */
    var fastestLocationUpdateInterval: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setFastestLocationUpdateInterval(value) }

    /** @see GeolocationConfig.deferTime */
    var deferTime: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setDeferTime(value) }

    /** @see GeolocationConfig.useSignificantChangesOnly */
    var useSignificantChangesOnly: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setUseSignificantChangesOnly(value) }

    /** @see GeolocationConfig.stopTimeout */
    var stopTimeout: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setStopTimeout(value) }

    /** @see GeolocationConfig.stationaryRadius */
    var stationaryRadius: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setStationaryRadius(value) }

    /** @see GeolocationConfig.stopAfterElapsedMinutes */
    var stopAfterElapsedMinutes: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setStopAfterElapsedMinutes(value) }

    /** @see GeolocationConfig.disableElasticity */
    var disableElasticity: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setDisableElasticity(value) }

    /** @see GeolocationConfig.elasticityMultiplier */
    var elasticityMultiplier: Float
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setElasticityMultiplier(value) }

    /** @see GeolocationConfig.disableLocationAuthorizationAlert */
    var disableLocationAuthorizationAlert: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setDisableLocationAuthorizationAlert(value) }

    /** @see GeolocationConfig.locationAuthorizationRequest */
    var locationAuthorizationRequest: LocationAuthorizationRequest
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setLocationAuthorizationRequest(value.value) }

    /** @see GeolocationConfig.geofenceProximityRadius */
    var geofenceProximityRadius: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setGeofenceProximityRadius(value) }

    /** @see GeolocationConfig.geofenceInitialTriggerEntry */
    var geofenceInitialTriggerEntry: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setGeofenceInitialTriggerEntry(value) }

    /** @see GeolocationConfig.geofenceModeHighAccuracy */
    var geofenceModeHighAccuracy: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setGeofenceModeHighAccuracy(value) }

    /** @see GeolocationConfig.allowIdenticalLocations */
    var allowIdenticalLocations: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setAllowIdenticalLocations(value) }

    /** @see GeolocationConfig.enableTimestampMeta */
    var enableTimestampMeta: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().setEnableTimestampMeta(value) }
}
