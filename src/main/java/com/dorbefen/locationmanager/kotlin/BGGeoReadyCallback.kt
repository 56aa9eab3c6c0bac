package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.adapter.callback.TSCallback

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * One-shot [TSCallback] — resumes [cont] with [Unit] on success, or with a
 * [RuntimeException] carrying the failure message.
 */
internal class BGGeoReadyCallback(
    private val cont: CancellableContinuation<Unit>,
) : TSCallback {
    override fun onSuccess() {
        // A continuation resumes once; a second onSuccess or onFailure would throw
        // IllegalStateException.
        cont.resume(Unit)
    }

    override fun onFailure(error: String?) {
        // A null message becomes "ready failed".
        cont.resumeWithException(RuntimeException(error ?: "ready failed"))
    }
}
