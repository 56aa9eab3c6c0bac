/*
 * Kotlin view of the library geofence event, exposing the geofence's identifier, position, radius
 * and extras plus the triggering location.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.util.Util
import org.json.JSONException
import org.json.JSONObject

class GeofenceEvent internal constructor(
    private val event: com.dorbefen.locationmanager.event.GeofenceEvent
) {
    val identifier: String
        get() = event.getGeofence().identifier
    val action: String
        get() = event.action
    val location: LocationEvent
        get() = LocationEvent(event.getLocationEvent())

    val latitude: Double
        get() = event.geofence.latitude
    val longitude: Double
        get() = event.geofence.longitude
    val radius: Float
        get() = event.geofence.radius

    val extras: Map<String, Any>?
        @Throws(JSONException::class)
        get() = event.geofence.extras?.let { Util.toMap(it) }

    fun toMap(): Map<String, Any> = event.toMap()
    fun toJson(): JSONObject = event.toJson()
}
