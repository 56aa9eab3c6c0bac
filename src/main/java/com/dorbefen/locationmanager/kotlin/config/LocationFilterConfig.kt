package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.LocationFilterState
import com.dorbefen.locationmanager.location.filter.KalmanProfile
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy

/**
 * Location filter configuration — policy, Kalman filtering,
 * tuning parameters, and debug logging.
 * Every setter commits its change immediately.
 */
class LocationFilterConfig internal constructor(private val context: Context) {

    /**
     * Fetched through getInstance on each access rather than cached, like state below.
     */
    private val tsConfig: TSConfig
        get() = TSConfig.getInstance(context)

    /**
     * Re-read on every property access, so each getter reflects the latest committed filter state.
     * Two getters in a row read separate snapshots.
     */
    private val state: LocationFilterState
        get() = tsConfig.geo().filter

    // ========================================
    // ACTIONS
    // ========================================

    /**
     * Applies [block] to a fresh config editor and commits it.
     */
    private fun edit(block: (Editor) -> Unit) {
        val editor = tsConfig.edit()!!
        block(editor)
        editor.commit()
    }

    // ========================================
    // DUAL PIPELINE TOGGLES
    // ========================================

    /**
     * Enable Kalman filtering of recorded locations.
     */
    var useKalman: Boolean
        get() = state.useKalman
        set(value) {
            // Every setter here commits on its own. Changing several filter values this way
            // produces several commits, with intermediate combinations persisted in between.
            val editor = tsConfig.edit()
            editor.geo().filter().setUseKalman(value)
            editor.commit()
        }

    /**
     * Enable the Kalman filter in the odometer accumulation pipeline.
     */
    var odometerUseKalmanFilter: Boolean
        get() = state.odometerUseKalmanFilter
        set(value) {
            // Stored separately from useKalman, and setting one never changes the other.
            val editor = tsConfig.edit()
            editor.geo().filter().setOdometerUseKalmanFilter(value)
            editor.commit()
        }

    // ========================================
    // FILTERING STRATEGY
    // ========================================

    /**
     * Active location filtering policy.
     *
     * @see LocationFilterPolicy for available policies.
     */
    var policy: LocationFilterPolicy
        get() = LocationFilterPolicy.fromId(state.policy)
        set(value) {
            // Persisted as the policy's id and mapped back with fromId on read, so the id is what
            // must stay stable.
            val editor = tsConfig.edit()
            editor.geo().filter().setPolicy(value.id)
            editor.commit()
        }

    // ========================================
    // DIAGNOSTICS
    // ========================================

    /**
     * Debug logging for the location filtering systems.
     *
     * @see kalmanDebug Kalman-specific logging
     */
    var filterDebug: Boolean
        get() = state.filterDebug
        set(value) {
            val editor = tsConfig.edit()
            editor.geo().filter().setFilterDebug(value)
            editor.commit()
        }

    /**
     * Enable verbose Kalman filter logging.
     *
     * @see filterDebug
     */
    var kalmanDebug: Boolean
        get() = state.kalmanDebug
        set(value) {
            val editor = tsConfig.edit()
            editor.geo().filter().setKalmanDebug(value)
            editor.commit()
        }

    /**
     * Kalman configuration profile.
     *
     * @see KalmanProfile
     */
    var kalmanProfile: KalmanProfile
        /** Current Kalman configuration profile. */
        get() {
            return KalmanProfile.fromId(state.kalmanProfile)
        }
        set(value) {
            // Stored by id like policy, so saved ids must keep matching what fromId accepts.
            val editor = tsConfig.edit()
            editor.geo().filter().setKalmanProfile(value.id)
            editor.commit()
        }

    // ========================================
    // SPEED FILTERING
    // ========================================

    /** Filter locations whose implied speed from the previous location exceeds this value. */
    var maxImpliedSpeed: Double
        get() = state.maxImpliedSpeed
        set(value) {
            val editor = tsConfig.edit()
            editor.geo().filter().setMaxImpliedSpeed(value)
            editor.commit()
        }

    /** Filter locations whose distance from the previous location exceeds this value within the [burstWindow] time gap. */
    var maxBurstDistance: Double
        get() = state.maxBurstDistance
        set(value) {
            // maxBurstDistance and burstWindow work as a pair but commit separately. Between the
            // two setters, the stored state pairs the new value with the old one.
            val editor = tsConfig.edit()
            editor.geo().filter().setMaxBurstDistance(value)
            editor.commit()
        }

    /** Time gap within which [maxBurstDistance] applies. */
    var burstWindow: Double
        get() = state.burstWindow
        set(value) {
            val editor = tsConfig.edit()
            editor.geo().filter().setBurstWindow(value)
            editor.commit()
        }

    // ========================================
    // ACCURACY THRESHOLD
    // ========================================

    /** Accuracy threshold for locations used in odometer accumulation. */
    var odometerAccuracyThreshold: Double
        get() = state.odometerAccuracyThreshold
        set(value) {
            val editor = tsConfig.edit()
            editor.geo().filter().setOdometerAccuracyThreshold(value)
            editor.commit()
        }

    /** Maximum acceptable horizontal accuracy during active tracking. */
    var trackingAccuracyThreshold: Double
        get() = state.trackingAccuracyThreshold
        set(value) {
            val editor = tsConfig.edit()
            editor.geo().filter().setTrackingAccuracyThreshold(value)
            editor.commit()
        }

    // ========================================
    // ROLLING WINDOW
    // ========================================

    /** Number of recent samples retained by the filter's rolling window. */
    var rollingWindow: Int
        get() = state.rollingWindow
        set(value) {
            // No range check happens here, so zero or negative values reach the editor unchanged.
            val editor = tsConfig.edit()
            editor.geo().filter().setRollingWindow(value)
            editor.commit()
        }

}
