/*
 * Holds a token's access and refresh values and expiry as an immutable value together with its
 * server url. From these fields it derives endpoint urls and a map form. The secondary constructor
 * reads only the three token fields from the Java type, so the url must be supplied separately.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.http.TransistorAuthorizationToken

data class TransistorToken(
    val accessToken: String,
    val refreshToken: String,
    val expires: Long,
    val url: String
) {
    // Converts from the Java type
    constructor(token: TransistorAuthorizationToken, url: String) : this(
        accessToken = token.accessToken,
        refreshToken = token.refreshToken,
        expires = token.expires,
        url = url
    )

    companion object {
        const val DEFAULT_URL = "https://tracker.dorbefen.com"
        const val LOCATIONS_PATH = "/api/locations"
        const val REFRESH_TOKEN_PATH = "/api/refresh_token"
        internal val REFRESH_PAYLOAD = mapOf("refresh_token" to "{refreshToken}")
    }

    val apiUrl: String get() = "$url$LOCATIONS_PATH"
    val refreshUrl: String get() = "$url$REFRESH_TOKEN_PATH"

    /**
     * The keys match the property names, and expires stays a Long inside the Any-typed map.
     */
    fun toDictionary(): Map<String, Any> = buildMap {
        put("accessToken", accessToken)
        put("refreshToken", refreshToken)
        put("expires", expires)
        put("url", url)
    }
}
