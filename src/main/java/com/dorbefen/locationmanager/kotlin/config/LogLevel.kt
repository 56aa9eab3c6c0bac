/*
 * Maps stored integer log levels, from 0 to 5, to enum values.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class LogLevel(val value: Int) {
    OFF(0),
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4),
    VERBOSE(5);

    companion object {
        /**
         * Unmatched numbers such as 7 or -1 fall back to OFF.
         */
        fun fromValue(value: Int): LogLevel =
            entries.firstOrNull { it.value == value } ?: OFF
    }
}
