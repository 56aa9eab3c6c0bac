/*
 * Offers the Kotlin entry point as a per-application singleton that wraps the
 * BackgroundGeolocation adapter. Calls that finish through adapter callbacks are turned into
 * suspend functions with suspendCancellableCoroutine. The sub-APIs for config, logger, app,
 * authorization, sensors and geofences are created once with the instance. Each on method
 * registers a listener that casts the adapter's raw event to the expected class and wraps it, then
 * returns a closure that removes that listener. ready applies config edits before it asks the
 * adapter to get ready.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.http.HttpResponse
import com.dorbefen.locationmanager.kotlin.config.Config
import com.dorbefen.locationmanager.kotlin.config.ConfigEditor
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.ActivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.AuthorizationEvent
import com.dorbefen.locationmanager.kotlin.events.ConnectivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.EnabledChangeEvent
import com.dorbefen.locationmanager.kotlin.events.GeofenceEvent
import com.dorbefen.locationmanager.kotlin.events.GeofencesChangeEvent
import com.dorbefen.locationmanager.kotlin.events.HeartbeatEvent
import com.dorbefen.locationmanager.kotlin.events.HttpEvent
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.kotlin.events.PowerSaveChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ScheduleEvent
import com.dorbefen.locationmanager.location.Odometer
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * The Kotlin API of the SDK, one per application.
 *
 * ```kotlin
 * val bgGeo = BGGeo.getInstance(context)
 * bgGeo.onLocation { println(it.coords) }
 * bgGeo.ready { geolocation.distanceFilter = 10f }
 * bgGeo.start()
 * ```
 */
class BGGeo private constructor(private val context: Context) {

    companion object {
        @Volatile private var instance: BGGeo? = null

        fun getInstance(context: Context): BGGeo {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: synchronized(this) {
                // The check is repeated inside the lock, so two threads racing here build at most
                // one instance; a different application context replaces it.
                instance?.takeIf { it.context === app } ?: BGGeo(app).also { instance = it }
            }
        }
    }

    /**
     * This getter looks the adapter up on every access instead of caching it.
     */
    private val adapter: BackgroundGeolocation get() = BackgroundGeolocation.getInstance(context)

    /**
     * These sub-APIs are built once per instance, all with the application context.
     */
    val config = Config(context)
    val logger = Logger(context)
    val app = App(context)
    val authorization = Authorization(context)
    val sensors = Sensors(context)
    val geofences = GeofenceManager(context)

    /** The runtime state: enabled, motion, tracking mode, odometer, scheduler. */
    val state: State
        get() {
            // Each read builds a new snapshot, so a State that is kept does not follow later
            // changes.
            val tsConfig = TSConfig.getInstance(context)
            val odometer = Odometer.getInstance(context)
            return State(
                enabled = tsConfig.getEnabled(),
                isMoving = tsConfig.getIsMoving(),
                trackingMode = TrackingMode.fromValue(tsConfig.getTrackingMode()),
                odometer = odometer.getOdometer(),
                odometerError = odometer.getOdometerError(),
                schedulerEnabled = tsConfig.getSchedulerEnabled(),
                didDeviceReboot = tsConfig.getDidDeviceReboot(),
                isFirstBoot = tsConfig.isFirstBoot(),
            )
        }

    /** Applies the config (and the token's JWT fields), validates the licence and resumes the persisted state. */
    suspend fun ready(transistorToken: TransistorToken? = null, block: ConfigEditor.() -> Unit = {}) {
        // The token's fields are applied before the caller's block, so values set in the block win
        // when both set the same field.
        config.edit {
            transistorToken?.let { BGGeoReadyTransistorTokenClosure(it).invoke(this) }
            block()
        }
        // This suspends until the adapter's ready callback resumes the coroutine; the config edit
        // above is done before the adapter is asked.
        suspendCancellableCoroutine<Unit> { adapter.ready(BGGeoReadyCallback(it)) }
    }

    suspend fun start() = suspendCancellableCoroutine<Unit> { adapter.start(BGGeoStartCallback(it)) }

    suspend fun stop() = suspendCancellableCoroutine<Unit> { adapter.stop(BGGeoStopCallback(it)) }

    suspend fun startGeofences() = suspendCancellableCoroutine<Unit> { adapter.startGeofences(BGGeoStartGeofencesCallback(it)) }

    /** Sets the odometer; answers with a fresh fix. */
    suspend fun setOdometer(value: Double): LocationEvent =
        suspendCancellableCoroutine { adapter.setOdometer(value, BGGeoSetOdometerCallback(it)) }

    /**
     * Only the interval is set on the request; the other fields keep the builder defaults, such as
     * CURRENT action and persist true, and failure receives an integer error code.
     */
    fun watchPosition(interval: Long = 1000L, failure: (Int) -> Unit = {}, success: (LocationEvent) -> Unit) {
        val request = TSCurrentPositionRequest.Builder(context).setInterval(interval).build()
        adapter.watchPosition(request, BGGeoWatchPositionCallback(success, failure))
    }

    /**
     * The result of the adapter call is returned as is.
     */
    fun stopWatchPosition() = adapter.stopWatchPosition(BGGeoStopWatchPositionCallback())

    // Each onX returns the closure that removes its listener.

    fun onLocation(callback: (LocationEvent) -> Unit): () -> Unit =
        BGGeoOnLocationClosure(adapter.onLocation(BGGeoOnLocationCallback(callback)))

    fun onMotionChange(callback: (LocationEvent) -> Unit): () -> Unit =
        BGGeoOnMotionChangeClosure(adapter.onMotionChange(BGGeoOnMotionChangeCallback(callback)))

    /**
     * The listener casts the raw event to the SDK class; an event of another type would throw
     * ClassCastException inside the listener.
     */
    fun onGeofence(callback: (GeofenceEvent) -> Unit): () -> Unit = BGGeoOnGeofenceClosure(
        adapter.on(BackgroundGeolocation.EVENT_GEOFENCE) { callback(GeofenceEvent(it as com.dorbefen.locationmanager.event.GeofenceEvent)) })

    fun onGeofencesChange(callback: (GeofencesChangeEvent) -> Unit): () -> Unit = BGGeoOnGeofencesChangeClosure(
        adapter.on(BackgroundGeolocation.EVENT_GEOFENCESCHANGE) { callback(GeofencesChangeEvent(it as com.dorbefen.locationmanager.event.GeofencesChangeEvent)) })

    fun onHeartbeat(callback: (HeartbeatEvent) -> Unit): () -> Unit = BGGeoOnHeartbeatClosure(
        adapter.on(BackgroundGeolocation.EVENT_HEARTBEAT) { callback(HeartbeatEvent(it as com.dorbefen.locationmanager.event.HeartbeatEvent)) })

    /**
     * The HTTP event carries the HttpResponse that HttpService emits.
     */
    fun onHttp(callback: (HttpEvent) -> Unit): () -> Unit = BGGeoOnHttpClosure(
        adapter.on(BackgroundGeolocation.EVENT_HTTP) { callback(HttpEvent(it as HttpResponse)) })

    fun onConnectivityChange(callback: (ConnectivityChangeEvent) -> Unit): () -> Unit = BGGeoOnConnectivityChangeClosure(
        adapter.on(BackgroundGeolocation.EVENT_CONNECTIVITYCHANGE) { callback(ConnectivityChangeEvent(it as com.dorbefen.locationmanager.event.ConnectivityChangeEvent)) })

    fun onEnabledChange(callback: (EnabledChangeEvent) -> Unit): () -> Unit = BGGeoOnEnabledChangeClosure(
        adapter.on(BackgroundGeolocation.EVENT_ENABLEDCHANGE) { callback(EnabledChangeEvent(it as Boolean)) })

    fun onNotificationAction(callback: (String) -> Unit): () -> Unit = BGGeoOnNotificationActionClosure(
        adapter.on(BackgroundGeolocation.EVENT_NOTIFICATIONACTION) { callback(it as String) })

    fun onPowerSaveChange(callback: (PowerSaveChangeEvent) -> Unit): () -> Unit = BGGeoOnPowerSaveChangeClosure(
        adapter.on(BackgroundGeolocation.EVENT_POWERSAVECHANGE) { callback(PowerSaveChangeEvent(it as com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent)) })

    fun onProviderChange(callback: (ProviderChangeEvent) -> Unit): () -> Unit = BGGeoOnProviderChangeClosure(
        adapter.on(BackgroundGeolocation.EVENT_PROVIDERCHANGE) { callback(ProviderChangeEvent(it as com.dorbefen.locationmanager.event.LocationProviderChangeEvent)) })

    fun onSchedule(callback: (ScheduleEvent) -> Unit): () -> Unit = BGGeoOnScheduleClosure(
        adapter.on(BackgroundGeolocation.EVENT_SCHEDULE) { callback(ScheduleEvent(it as JSONObject)) })

    fun onActivityChange(callback: (ActivityChangeEvent) -> Unit): () -> Unit {
        val token = adapter.on(BackgroundGeolocation.EVENT_ACTIVITYCHANGE) { callback(ActivityChangeEvent(it as com.dorbefen.locationmanager.event.ActivityChangeEvent)) }
        // Unlike the listeners above, the remover here is a plain lambda that closes the
        // registration token.
        return { token.close() }
    }

    fun onAuthorization(callback: (AuthorizationEvent) -> Unit): () -> Unit {
        val token = adapter.on(BackgroundGeolocation.EVENT_AUTHORIZATION) { callback(AuthorizationEvent(it as com.dorbefen.locationmanager.event.AuthorizationEvent)) }
        return { token.close() }
    }
}
