/*
 * Kotlin view of the library heartbeat event, with its location converted lazily into a
 * LocationEvent.
 */
package com.dorbefen.locationmanager.kotlin.events

import org.json.JSONObject

class HeartbeatEvent internal constructor(
        private val event: com.dorbefen.locationmanager.event.HeartbeatEvent
) {
    /**
     * Computed on first read and cached; a null location, or any exception from
     * buildWithTSLocation, yields null.
     */
    val location: LocationEvent? by lazy {
        try {
            event.location?.let {
                LocationEvent(com.dorbefen.locationmanager.event.LocationEvent.buildWithTSLocation(it))
            }
        } catch (e: Exception) {
            null
        }
    }

    fun toMap(): Map<String, Any> = event.toMap()
    fun toJson(): JSONObject = event.toJson()
}
