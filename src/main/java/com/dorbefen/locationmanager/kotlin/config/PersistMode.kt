/*
 * Maps stored persistence-mode integers to enum values.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class PersistMode(val value: Int) {
    ALL(2),
    LOCATION(1),
    NONE(0),
    GEOFENCE(-1);

    companion object {
        /**
         * Lookup goes by value, not declaration order; an unknown number such as 5 gives ALL.
         */
        fun fromValue(value: Int): PersistMode =
            entries.firstOrNull { it.value == value } ?: ALL
    }
}
