/*
 * Maps integer accuracy codes to entries; unknown codes fall back to REDUCED.
 */
package com.dorbefen.locationmanager.kotlin

enum class AccuracyAuthorization(val value: Int) {
    FULL(0),
    REDUCED(1);

    companion object {
        fun fromValue(value: Int) = entries.firstOrNull { it.value == value } ?: REDUCED
    }
}
