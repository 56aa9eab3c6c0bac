package com.dorbefen.locationmanager.kotlin

/**
 * Location permission status values.
 */
enum class PermissionStatus(val value: Int) {
    /** Location permission is denied. */
    DENIED(2),

    /** Background location permission is granted (Always). */
    ALWAYS(3),

    /** Foreground location permission is granted (While In Use). */
    WHEN_IN_USE(4);

    /**
     * Any unmatched value, such as 0 or 1, maps to DENIED, so an unknown status reads the same as
     * a denial.
     */
    companion object {
        /**
         * Converts an integer value to the corresponding [PermissionStatus], falling back to [DENIED].
         */
        fun fromValue(value: Int): PermissionStatus =
            entries.firstOrNull { it.value == value } ?: DENIED
    }
}
