/*
 * Describes a circular geofence as an immutable Kotlin value with SDK defaults for entry, exit and
 * dwell notification. It converts both ways with TSGeofence: the internal constructor copies one
 * in, and tsGeofence builds one out, with extras moving between a Map and a JSONObject.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.geofence.TSGeofence
import com.dorbefen.locationmanager.util.Util
import org.json.JSONObject

/**
 * A circular geofence.
 */
class Geofence(
    val identifier: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val notifyOnEntry: Boolean = true,
    val notifyOnExit: Boolean = true,
    val notifyOnDwell: Boolean = false,
    val loiteringDelay: Int = 0,
    val extras: Map<String, Any>? = null,
) {
    /**
     * Null extras stay null; extras that are present go through Util.toMap.
     */
    internal constructor(geofence: TSGeofence) : this(
        geofence.identifier,
        geofence.latitude,
        geofence.longitude,
        geofence.radius,
        geofence.notifyOnEntry,
        geofence.notifyOnExit,
        geofence.notifyOnDwell,
        geofence.loiteringDelay,
        geofence.extras?.let { Util.toMap(it) },
    )

    /**
     * This getter builds a new TSGeofence on each access, with no cached copy.
     */
    internal val tsGeofence: TSGeofence
        get() = TSGeofence(identifier, latitude, longitude, radius, notifyOnEntry, notifyOnExit,
            notifyOnDwell, loiteringDelay, extras?.let { JSONObject(it) })
}
