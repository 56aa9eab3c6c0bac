/*
 * Adapts a Kotlin function to TSLocationCallback, passing each delivered location on as a Kotlin
 * LocationEvent wrapper.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.kotlin.events.LocationEvent

internal class BGGeoOnMotionChangeCallback(
    private val callback: (LocationEvent) -> Unit,
) : TSLocationCallback {
    override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
        callback(LocationEvent(event))
    }

    /**
     * Error codes are ignored, so the callback never sees failures.
     */
    override fun onError(code: Int?) {}
}
