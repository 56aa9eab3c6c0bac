package com.dorbefen.locationmanager.kotlin

import android.content.Context

/**
 * Sensors interface for the Transistor Background Geolocation SDK.
 *
 * Provides presence-checks for the device's hardware sensors.
 */
class Sensors internal constructor(private val context: Context) {

    /**
     * Resolved through getInstance on each access instead of being stored.
     */
    private val sensors: com.dorbefen.locationmanager.util.Sensors
        get() = com.dorbefen.locationmanager.util.Sensors.getInstance(context)

    /**
     * Each property runs the hardware check on every read, and nothing is cached.
     */
    val hasAccelerometer: Boolean get() = sensors.hasAccelerometer()
    val hasGyroscope: Boolean get() = sensors.hasGyroscope()
    val hasMagnetometer: Boolean get() = sensors.hasMagnetometer()
    val hasSignificantMotion: Boolean get() = sensors.hasSignificantMotion()
}
