/*
 * Gives a write-only counterpart of AppConfig over a caller-owned Editor. Setters forward to the
 * editor's app section without committing, and every getter throws UnsupportedOperationException.
 * The nested notification editor wraps the same Editor, so its changes go out in the same commit
 * as the app changes.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

class AppConfigEditor(private val editor: Editor) {
    val notification = NotificationConfigEditor(editor)

    var stopOnTerminate: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setStopOnTerminate(value) }

    var startOnBoot: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setStartOnBoot(value) }

    var heartbeatInterval: Double
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setHeartbeatInterval(value) }

    /**
     * Takes whole numbers: 30 is sent as 30.0 to the same setter the Double property uses. It is a
     * function because a var cannot have a second setter type.
     */
    fun setHeartbeatInterval(value: Int) {
        editor.app().setHeartbeatInterval(value.toDouble())
    }

    var schedule: List<String>
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setSchedule(value) }

    var scheduleUseAlarmManager: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setScheduleUseAlarmManager(value) }

    var enableHeadless: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setEnableHeadless(value) }

    var headlessJobService: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setHeadlessJobService(value) }

    var backgroundPermissionRationale: Map<String, String>
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setBackgroundPermissionRationale(value) }

    /**
     * Appears only in this editor, not in AppConfig, so it can be written here but not read back
     * through AppConfig.
     */
    var serviceLaunchDelay: Long
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().setServiceLaunchDelay(value) }
}
