/*
 * Bridges a TSLocationCallback to a suspended coroutine: a location resumes it with a wrapped
 * LocationEvent, and an error resumes it with an exception.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.kotlin.events.LocationEvent

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class BGGeoSetOdometerCallback(
    private val cont: CancellableContinuation<LocationEvent>,
) : TSLocationCallback {
    /**
     * A CancellableContinuation can be resumed only once, so at most one of these two methods may
     * fire.
     */
    override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
        cont.resume(LocationEvent(event))
    }

    override fun onError(code: Int?) {
        // A null code shows up as text, giving "setOdometer error: null".
        cont.resumeWithException(RuntimeException("setOdometer error: $code"))
    }
}
