package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.kotlin.Geofence

/**
 * Event fired when the SDK activates and/or deactivate geofences according to the current proximity of the device to
 * nearby geofences
 */
class GeofencesChangeEvent internal constructor(
    private val event: com.dorbefen.locationmanager.event.GeofencesChangeEvent
) {
    /**
     * List of activated geofences
     */
    val on: List<Geofence>
        get() = event.activatedGeofences.map { Geofence(it) }

    /**
     * List of deactivated geofences
     */
    val off: List<String>
        get() = event.deactivatedGeofences
}
