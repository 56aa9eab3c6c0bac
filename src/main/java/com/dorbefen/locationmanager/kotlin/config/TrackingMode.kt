/*
 * Pairs each tracking mode with an Int code; fromValue returns LOCATION for any unmatched code.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class TrackingMode(val value: Int) {
    GEOFENCE(0),
    LOCATION(1);

    companion object {
        fun fromValue(value: Int) : TrackingMode = entries.firstOrNull { it.value == value } ?: LOCATION
    }

}
