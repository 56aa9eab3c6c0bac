package com.dorbefen.locationmanager.kotlin.config

/**
 * Desired location accuracy constants
 */
enum class DesiredAccuracy(val value: Int) {
    /**
     * Codes skip 101 and 103; those read back as MEDIUM.
     */
    HIGH(100),

    MEDIUM(102),

    LOW(104),

    LOWEST(105);

    companion object {
        // Unknown values fall back to MEDIUM
        fun fromValue(value: Int): DesiredAccuracy {
            return entries.find { it.value == value } ?: MEDIUM
        }
    }
}
