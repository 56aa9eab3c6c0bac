/*
 * Maps authorization strategy names to enum entries, defaulting to JWT.
 */
package com.dorbefen.locationmanager.kotlin.config

enum class AuthorizationStrategy(val value: String) {
    JWT("JWT"),
    SAS("SAS");

    companion object {
        fun fromValue(value: String): AuthorizationStrategy {
            // Matches case-insensitively, so "sas" yields SAS; unknown names yield JWT.
            return entries.find { it.value.equals(value, ignoreCase = true) } ?: JWT
        }
    }
}
