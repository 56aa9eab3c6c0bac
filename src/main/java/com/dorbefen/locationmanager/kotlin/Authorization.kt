/*
 * Turns the adapter's callback-based permission and temporary-accuracy requests into suspend
 * functions through cancellable coroutines, and reports the current provider state as an event.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSRequestPermissionCallback
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class Authorization internal constructor(
    private val context: Context
) {
    private val adapter: BackgroundGeolocation get() = BackgroundGeolocation.getInstance(context)

    /**
     * A new event is built from the adapter's provider state on each read.
     */
    val state: ProviderChangeEvent get() {
        return ProviderChangeEvent(adapter.providerState)
    }

    /**
     * Suspends until the adapter calls back; success and failure both resume with the decoded
     * status, so a denial returns a value instead of throwing.
     */
    suspend fun requestPermission(): PermissionStatus = suspendCancellableCoroutine { c ->
        adapter.requestPermission(object : TSRequestPermissionCallback {
            override fun onSuccess(status: Int) {
                c.resume(PermissionStatus.fromValue(status))
            }

            override fun onFailure(status: Int) {
                c.resume(PermissionStatus.fromValue(status))
            }
        })
    }

    /**
     * Both callbacks decode through AccuracyAuthorization.fromValue, so an unrecognized code
     * resumes as REDUCED.
     */
    suspend fun requestTemporaryFullAccuracy(purpose: String): AccuracyAuthorization = suspendCancellableCoroutine { c ->
        adapter.requestTemporaryFullAccuracy(purpose, object : TSRequestPermissionCallback {
            override fun onSuccess(status: Int) {
                c.resume(AccuracyAuthorization.fromValue(status))
            }

            override fun onFailure(status: Int) {
                c.resume(AccuracyAuthorization.fromValue(status))
            }

        })
    }
}
