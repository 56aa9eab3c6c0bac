package com.dorbefen.locationmanager.kotlin.config

/**
 * Location permission request types, stored as string values.
 */
enum class LocationAuthorizationRequest(val value: String) {
    ALWAYS("Always"),
    WHEN_IN_USE("WhenInUse"),
    ANY("Any");

    companion object {
        /**
         * Parse string value to enum, falling back to [ALWAYS].
         */
        fun fromValue(value: String): LocationAuthorizationRequest {
            // The match is case-sensitive, so "always" or "whenInUse" do not match and yield
            // ALWAYS.
            return entries.find { it.value == value } ?: ALWAYS
        }
    }
}
