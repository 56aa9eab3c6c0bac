/*
 * Write-only facade that forwards location filter settings onto the Editor it is given, reaching
 * them through editor.geo().filter() on every assignment. Every getter throws
 * UnsupportedOperationException, so properties can be assigned here but never read back. No setter
 * calls commit, so values stay staged on the shared editor until its owner commits it.
 * LoggerConfig's edit helper differs: it commits after every assignment. Profile and policy values
 * are passed on by their id.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.location.filter.KalmanProfile
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy

/**
 * The internal constructor means only code in this module can bind an editor to this facade.
 */
class LocationFilterConfigEditor internal constructor(private val editor: Editor) {

    var useKalman: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setUseKalman(value) }

    var odometerUseKalmanFilter: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setOdometerUseKalmanFilter(value) }

    var filterDebug: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setFilterDebug(value) }

    var kalmanDebug: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setKalmanDebug(value) }

    /**
     * Only value.id is passed to the editor, not the KalmanProfile itself.
     */
    var kalmanProfile: KalmanProfile
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setKalmanProfile(value.id) }

    /**
     * As with kalmanProfile, only the policy's id is passed to the editor.
     */
    var policy: LocationFilterPolicy
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setPolicy(value.id) }

    var maxImpliedSpeed: Double
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setMaxImpliedSpeed(value) }

    var maxBurstDistance: Double
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setMaxBurstDistance(value) }

    var burstWindow: Double
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setBurstWindow(value) }

    var odometerAccuracyThreshold: Double
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setOdometerAccuracyThreshold(value) }

    var trackingAccuracyThreshold: Double
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setTrackingAccuracyThreshold(value) }

    var rollingWindow: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.geo().filter().setRollingWindow(value) }
}
