/*
 * Write-only counterpart to LoggerConfig. It stages logger changes on a caller-supplied Editor
 * without committing them, and reading any property throws UnsupportedOperationException.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

class LoggerConfigEditor internal constructor(private val editor: Editor) {

    var debug: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.logger().setDebug(value) }

    /**
     * Only the level's integer value is stored.
     */
    var logLevel: LogLevel
        get() = throw UnsupportedOperationException()
        set(value) { editor.logger().setLogLevel(value.value) }

    var logMaxDays: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.logger().setLogMaxDays(value) }
}
