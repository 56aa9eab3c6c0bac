/*
 * Kotlin view of the library authorization event, passing status fields through and converting the
 * JSON response to a map.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.util.Util
import org.json.JSONException
import org.json.JSONObject

class AuthorizationEvent internal constructor(
        private val event: com.dorbefen.locationmanager.event.AuthorizationEvent
) {
    val isSuccess: Boolean
        get() = event.isSuccessful

    val statusCode: Int
        get() = event.statusCode

    val response: Map<String, Any>?
        @Throws(JSONException::class)
        get() = event.response?.let { Util.toMap(it) }

    val error: String?
        get() = event.error

    fun toMap(): Map<String, Any?> = event.toMap()
    fun toJson(): JSONObject = event.toJson()
}
