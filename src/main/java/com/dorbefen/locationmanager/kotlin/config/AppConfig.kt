/*
 * Exposes the app-level settings of the shared TSConfig as Kotlin properties. They are read from
 * AppState on each get, and each set opens an editor, applies one change and commits it at once.
 * Notification settings are kept as a nested NotificationConfig built from the same Context.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.AppState

class AppConfig(private val context: Context) {
    private val tsConfig get() = TSConfig.getInstance(context)
    private val state: AppState get() = tsConfig.app()

    /**
     * Created once with this object, unlike tsConfig and state, which are fetched anew on every
     * access.
     */
    val notification = NotificationConfig(context)

    /**
     * Each assignment commits on its own: setting schedule and then startOnBoot gives two separate
     * commits.
     */
    private inline fun edit(block: Editor.() -> Unit) {
        val editor = tsConfig.edit()
        editor.block()
        editor.commit()
    }

    var stopOnTerminate: Boolean
        get() = state.stopOnTerminate
        set(value) = edit { app().setStopOnTerminate(value) }

    var startOnBoot: Boolean
        get() = state.startOnBoot
        set(value) = edit { app().setStartOnBoot(value) }

    var heartbeatInterval: Double
        get() = state.heartbeatInterval
        set(value) = edit { app().setHeartbeatInterval(value) }

    var schedule: List<String>
        get() = state.schedule
        set(value) = edit { app().setSchedule(value) }

    var scheduleUseAlarmManager: Boolean
        get() = state.scheduleUseAlarmManager
        set(value) = edit { app().setScheduleUseAlarmManager(value) }

    var enableHeadless: Boolean
        get() = state.enableHeadless
        set(value) = edit { app().setEnableHeadless(value) }

    var headlessJobService: String
        get() = state.headlessJobService
        set(value) = edit { app().setHeadlessJobService(value) }

    var backgroundPermissionRationale: Map<String, String>
        get() = state.backgroundPermissionRationale
        set(value) = edit { app().setBackgroundPermissionRationale(value) }
}
