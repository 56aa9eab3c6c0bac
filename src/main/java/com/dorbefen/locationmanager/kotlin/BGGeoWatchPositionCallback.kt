/*
 * Routes each location to the success function as a Kotlin LocationEvent and each error code to
 * the failure function.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.kotlin.events.LocationEvent

internal class BGGeoWatchPositionCallback(
    private val success: (LocationEvent) -> Unit,
    private val failure: (Int) -> Unit,
) : TSLocationCallback {
    override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
        success(LocationEvent(event))
    }

    override fun onError(code: Int?) {
        // A null code becomes -1, so failure always receives a non-null Int.
        failure(code ?: -1)
    }
}
