/*
 * Maps stored notification priority integers, from -2 to 2, to enum values.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class NotificationPriority(val value: Int) {
    MIN(-2),
    LOW(-1),
    DEFAULT(0),
    HIGH(1),
    MAX(2);

    companion object {
        /**
         * Unknown values such as 3 fall back to LOW, not DEFAULT.
         */
        fun fromValue(value: Int): NotificationPriority =
            entries.firstOrNull { it.value == value } ?: LOW
    }
}
