/*
 * Read-write view of logger settings backed by the TSConfig instance for the given context. Each
 * read fetches the logger state again, so no value is cached here. Each assignment opens an
 * editor, applies one change and commits it at once.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.LoggerState

class LoggerConfig internal constructor(private val context: Context) {

    private val tsConfig: TSConfig get() = TSConfig.getInstance(context)
    private val state: LoggerState get() = tsConfig.logger()

    /**
     * The block runs before commit so the change is staged first; if tsConfig.edit() returns null,
     * this throws NullPointerException.
     */
    private inline fun edit(block: Editor.() -> Unit) {
        val editor = tsConfig.edit()!!
        editor.block()
        editor.commit()
    }

    /** Enable debug mode. */
    var debug: Boolean
        get() = state.debug
        set(value) = edit { logger().setDebug(value) }

    /** Set the log level. */
    var logLevel: LogLevel
        get() = LogLevel.fromValue(state.logLevel)
        set(value) = edit { logger().setLogLevel(value.value) }

    /** Set the maximum number of days to retain logs. */
    var logMaxDays: Int
        get() = state.logMaxDays
        set(value) = edit { logger().setLogMaxDays(value) }
}
