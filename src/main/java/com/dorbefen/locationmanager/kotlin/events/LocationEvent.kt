/*
 * Wraps a core location event so Kotlin callers get its data as typed properties. Simple values
 * such as timestamp, location and odometer are read from the wrapped event on every access. The
 * nested sections and uuid/age are pulled from the event's map on first read and then cached by
 * lazy. Every map value is taken with a safe cast, so a missing key or wrong type yields null (or
 * false for the flags) instead of throwing. toMap and toJson pass straight through to the wrapped
 * event.
 */
package com.dorbefen.locationmanager.kotlin.events

import android.location.Location
import android.os.Build
import com.dorbefen.locationmanager.util.Util
import org.json.JSONException
import org.json.JSONObject

class LocationEvent(private val event:com.dorbefen.locationmanager.event.LocationEvent) {
    data class Coords(val latitude: Double, val longitude: Double, val accuracy:Float?, val speed:Float?, val speedAccuracy:Float?, val altitude:Double?, val altitudeAccuracy:Float?, val heading:Float?, val headingAccuracy:Float?)
    data class Activity(val type: String?, val confidence: Int?)
    data class Battery(val level: Float?, val isCharging: Boolean?)
    data class GeofenceTrigger(val identifier:String?, val action:String?, val timestamp:String?, val extras: Map<String, Any>?)

    val timestamp:String get() = event.timestamp
    val location:Location get() = event.location
    val event_:String? get() = event.event
    val isMoving: Boolean get() = event.isMoving
    val odometer:Double get() = event.odometer
    val odometerError:Double get() = event.odometerError

    /**
     * Each lazy property calls event.toMap() once on first read, so later changes to the wrapped
     * event are not reflected in the cached value.
     */
    val uuid:String? by lazy {event.toMap()["uuid"] as? String}

    val age:Double? by lazy {(event.toMap()["age"] as? Number)?.toDouble()}

    /**
     * Unlike the lazy properties, this rebuilds the map on every call; a missing or non-Boolean
     * value gives false.
     */
    fun isSample():Boolean = event.toMap()["sample"] as? Boolean ?: false
   
    fun isMock():Boolean = event.toMap()["mock"] as? Boolean ?: false
    
    val geofence:GeofenceTrigger? by lazy {
        // Null when there is no geofence entry or it is not a map; each field inside is separately
        // null if absent or of another type.
        val map = event.toMap()["geofence"] as? Map<*, *> ?: return@lazy null
        GeofenceTrigger(
        identifier = map["identifier"] as? String,
        action =  map["action"] as? String,
        timestamp = map["timestamp"] as? String,
        extras = map["extras"] as? Map<String, Any>
        )
    }

    // Accuracy values fall back to -1 when the device cannot report them
    val coords:Coords? by lazy {
        val location = event.location ?: return@lazy null
        // Accuracy, speed, altitude and heading become null when the Location lacks them, but
        // speed, vertical and bearing accuracy become -1 when absent or below API 26 (O).
        Coords(location.latitude, location.longitude,
                accuracy = if (location.hasAccuracy()) location.accuracy else null,
                speed = if (location.hasSpeed()) location.speed else null,
                speedAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && location.hasSpeedAccuracy()) location.speedAccuracyMetersPerSecond else -1f,
                altitude = if (location.hasAltitude()) location.altitude else null,
                altitudeAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && location.hasVerticalAccuracy()) location.verticalAccuracyMeters else -1f,
                heading = if (location.hasBearing()) location.bearing else null,
                headingAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && location.hasBearingAccuracy()) location.bearingAccuracyDegrees else -1f
        )
    }

    val battery:Battery? by lazy {
        val map = event.toMap()["battery"] as? Map<*, *> ?: return@lazy null
        Battery((map["level"] as? Number)?.toFloat(), map["is_charging"] as? Boolean)
    }

    val activity:Activity? by lazy {
        val map = event.toMap()["activity"] as? Map<*, *> ?: return@lazy null
        // Confidence accepts any Number and truncates it, so 80.7 becomes 80.
        Activity(map["type"] as? String, (map["confidence"] as? Number)?.toInt())
    }

    /**
     * Not cached: the extras JSON is converted again on every read, and null extras give null.
     */
    @get:Throws(JSONException::class)
    val extras:Map<String, Any>? get() = event.extras?.let { Util.toMap(it) }

    fun toMap(): Map<String, Any> = event.toMap()

    @Throws(JSONException::class)
    fun toJson(): JSONObject = event.toJson()
}
