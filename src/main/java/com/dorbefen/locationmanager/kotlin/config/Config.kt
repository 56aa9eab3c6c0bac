package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig

/**
 * Type-safe configuration accessor for TSLocationManager
 *
 * Provides compile-time checked access to configuration settings using enums
 * and strongly-typed properties instead of string-based preferences.
 *
 * Example:
 * ```kotlin
 * // Read configuration
 * val accuracy = Config(context).geolocation.desiredAccuracy
 *
 * // Update configuration
 * Config(context).edit {
 *     geolocation.desiredAccuracy = DesiredAccuracy.HIGH
 *     geolocation.distanceFilter = 50f
 * }
 * ```
 */
class Config(private val context: Context) {

    /**
     * Fetched on each access, as the sub-configs also do.
     */
    private val tsConfig: TSConfig
        get() = TSConfig.getInstance(context)

    // --- Sub-configs ---

    /** HTTP configuration for location sync */
    val http = HttpConfig(context)

    /** Geolocation configuration */
    val geolocation = GeolocationConfig(context)

    /** Persistence configuration */
    val persistence = PersistenceConfig(context)

    /** Activity recognition configuration */
    val activity = ActivityConfig(context)

    /** Application configuration */
    val app = AppConfig(context)

    /** Authorization configuration */
    val authorization = AuthorizationConfig(context)

    /** Logger configuration */
    val logger = LoggerConfig(context)

    // --- Top-level state ---

    /** Whether location tracking is enabled */
    val enabled: Boolean
        get() = tsConfig.getEnabled()

    /** Whether the plugin is in the moving state */
    val isMoving: Boolean
        get() = tsConfig.getIsMoving()

    /** Current tracking mode */
    val trackingMode: TrackingMode
        get() = TrackingMode.fromValue(tsConfig.getTrackingMode())

    /** Whether scheduler is enabled */
    val schedulerEnabled: Boolean
        get() = tsConfig.getSchedulerEnabled()

    /** Check if in location tracking mode */
    fun isLocationTrackingMode(): Boolean {
        return tsConfig.isLocationTrackingMode()
    }

    /** Check if this is the first boot */
    fun isFirstBoot(): Boolean {
        return tsConfig.isFirstBoot()
    }

    /** Reset configuration to defaults */
    fun reset() {
        // Resets the whole configuration, not a single section as authorization.reset does.
        tsConfig.reset()
    }

    /** Export configuration as dictionary */
    fun toDictionary(): Map<String, Any?> {
        // toJson below passes the same false flag; change both together to keep the two exports in
        // step.
        return tsConfig.toMap(false)
    }

    /** Export configuration as JSON */
    fun toJson(): String {
        return tsConfig.toJson(false).toString()
    }

    /**
     * Edit configuration with a builder pattern
     *
     * Example:
     * ```kotlin
     * Config(context).edit {
     *     geolocation.desiredAccuracy = DesiredAccuracy.HIGH
     * }
     * ```
     */
    fun edit(block: ConfigEditor.() -> Unit) {
        // Every change made in block is staged on this one editor and written by a single commit,
        // unlike the sub-config setters, which each commit on their own.
        val editor = tsConfig.edit()
        ConfigEditor(editor).apply(block)
        // Not reached if block throws, so a failing block commits nothing it staged.
        editor.commit()
    }
}
