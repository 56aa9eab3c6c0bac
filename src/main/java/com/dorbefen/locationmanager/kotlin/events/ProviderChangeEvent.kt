/*
 * Exposes a provider-change event's enabled flags, status and accuracy authorization as Kotlin
 * properties that read the wrapped event on every access instead of copying it; toMap and toJson
 * delegate directly.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.LocationProviderChangeEvent
import org.json.JSONObject

class ProviderChangeEvent(private val event: LocationProviderChangeEvent) {
    val enabled: Boolean get() = event.isEnabled()
    val status: Int get() = event.status
    val gps: Boolean get() = event.isGPSEnabled()
    val network: Boolean get() = event.isNetworkEnabled()
    val accuracyAuthorization: Int get() = event.accuracyAuthorization

    fun toMap(): Map<String, Any> = event.toMap()

    fun toJson(): JSONObject = event.toJson()
}
