/*
 * Maps stored sort-direction strings to enum values.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class LocationsOrderDirection(val value: String) {
    ASC("ASC"),
    DESC("DESC");

    companion object {
        /**
         * The match is exact and case-sensitive, so "desc" or an empty string falls back to ASC.
         */
        fun fromValue(value: String): LocationsOrderDirection =
            entries.firstOrNull { it.value == value } ?: ASC
    }
}
