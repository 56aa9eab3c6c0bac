/*
 * Kotlin view of an HttpResponse; success, status code and response text are read from the
 * response on each access.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.http.HttpResponse

class HttpEvent internal constructor(
        private val response: HttpResponse
) {
    val isSuccess: Boolean
        get() = response.isSuccess()

    val statusCode: Int
        get() = response.status

    val responseText: String
        get() = response.responseText
}
