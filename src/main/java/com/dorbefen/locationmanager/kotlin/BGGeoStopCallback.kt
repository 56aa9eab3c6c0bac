/*
 * Turns the stop call's success or failure report into the outcome of a suspended coroutine,
 * either Unit or a RuntimeException.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.adapter.callback.TSCallback

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class BGGeoStopCallback(
    private val cont: CancellableContinuation<Unit>,
) : TSCallback {
    override fun onSuccess() {
        cont.resume(Unit)
    }

    override fun onFailure(error: String?) {
        // A null error falls back to the fixed message "stop failed".
        cont.resumeWithException(RuntimeException(error ?: "stop failed"))
    }
}
