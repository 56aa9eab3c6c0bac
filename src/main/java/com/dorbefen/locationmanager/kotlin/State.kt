/*
 * Groups tracking state values into one read-only snapshot with no logic of its own.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.kotlin.config.TrackingMode

/**
 * All fields are vals, so use copy() to change one.
 */
data class State(
    val enabled: Boolean,
    val isMoving: Boolean,
    val trackingMode: TrackingMode,
    val odometer: Double,
    val odometerError: Double,
    val schedulerEnabled: Boolean,
    val didDeviceReboot: Boolean,
    val isFirstBoot: Boolean,
)
