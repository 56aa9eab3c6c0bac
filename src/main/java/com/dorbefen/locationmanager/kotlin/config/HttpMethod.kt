package com.dorbefen.locationmanager.kotlin.config

/**
 * HTTP methods for location uploads.
 */
enum class HttpMethod(val value: String) {
    POST("POST"),
    PUT("PUT"),
    PATCH("PATCH");

    companion object {
        /**
         * Parse string value to enum, falling back to [POST].
         */
        fun fromValue(value: String): HttpMethod {
            // The match is exact and case-sensitive, so "post" also falls back to POST.
            return entries.find { it.value == value } ?: POST
        }
    }
}
