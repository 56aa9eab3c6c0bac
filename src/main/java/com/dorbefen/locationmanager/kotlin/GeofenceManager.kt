/*
 * Turns the callback-based geofence calls of the BackgroundGeolocation adapter into suspend
 * functions. Each method fetches the adapter, hands it an anonymous callback, and suspends until
 * that callback resumes the coroutine with a value or with a RuntimeException. Geofence objects go
 * in as their tsGeofence and come back wrapped in new Geofence objects.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSGeofenceExistsCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofenceCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetGeofencesCallback
import com.dorbefen.locationmanager.geofence.TSGeofence
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class GeofenceManager(private val context: Context) {

    /**
     * The adapter is looked up with getInstance on every operation rather than held in a field.
     */
    private fun getAdapter(): BackgroundGeolocation = BackgroundGeolocation.getInstance(context)

    /**
     * No cancellation handler is registered, so cancelling the caller does not stop the adapter's
     * work. A callback that arrives after cancellation does not resume the coroutine.
     */
    suspend fun add(geofence: Geofence) = suspendCancellableCoroutine<Unit> { cont ->
        getAdapter().addGeofence(geofence.tsGeofence, object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            // A null error text falls back to a fixed message naming the operation, so the
            // exception always carries a message.
            override fun onFailure(error: String?) { cont.resumeWithException(RuntimeException(error ?: "addGeofence failed")) }
        })
    }

    suspend fun addAll(geofences: List<Geofence>) = suspendCancellableCoroutine<Unit> { cont ->
        getAdapter().addGeofences(geofences.map { it.tsGeofence }, object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) { cont.resumeWithException(RuntimeException(error ?: "addGeofences failed")) }
        })
    }

    suspend fun remove(identifier: String) = suspendCancellableCoroutine<Unit> { cont ->
        getAdapter().removeGeofence(identifier, object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) { cont.resumeWithException(RuntimeException(error ?: "removeGeofence failed")) }
        })
    }

    // A null list removes every geofence.
    suspend fun removeAll(identifiers: List<String>? = null) = suspendCancellableCoroutine<Unit> { cont ->
        val callback = object : TSCallback {
            override fun onSuccess() { cont.resume(Unit) }
            override fun onFailure(error: String?) { cont.resumeWithException(RuntimeException(error ?: "removeGeofences failed")) }
        }
        // An empty list is not null, so it goes to the list overload instead of removing every
        // geofence.
        if (identifiers != null) {
            getAdapter().removeGeofences(identifiers, callback)
        } else {
            getAdapter().removeGeofences(callback)
        }
    }

    suspend fun getAll(): List<Geofence> = suspendCancellableCoroutine { cont ->
        getAdapter().getGeofences(object : TSGetGeofencesCallback {
            override fun onSuccess(geofences: List<TSGeofence>) {
                // Every TSGeofence is wrapped in list order, so an empty result resumes with an
                // empty list.
                cont.resume(geofences.map { Geofence(it) })
            }
            override fun onFailure(error: String?) { cont.resumeWithException(RuntimeException(error ?: "getGeofences failed")) }
        })
    }

    suspend fun get(identifier: String): Geofence = suspendCancellableCoroutine { cont ->
        getAdapter().getGeofence(identifier, object : TSGetGeofenceCallback {
            override fun onSuccess(geofence: TSGeofence) {
                cont.resume(Geofence(geofence))
            }
            override fun onFailure(error: String?) { cont.resumeWithException(RuntimeException(error ?: "getGeofence failed")) }
        })
    }

    /**
     * The callback has no failure case, so this suspends until onResult reports a Boolean.
     */
    suspend fun exists(identifier: String): Boolean = suspendCancellableCoroutine { cont ->
        getAdapter().geofenceExists(identifier, object : TSGeofenceExistsCallback {
            override fun onResult(exists: Boolean) { cont.resume(exists) }
        })
    }
}
