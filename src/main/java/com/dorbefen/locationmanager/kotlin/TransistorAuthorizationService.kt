/*
 * Wraps the callback-based TransistorAuthorizationToken calls in suspending functions. Each call
 * hands over an anonymous callback whose success resumes the suspended coroutine with a value. Its
 * failure resumes it with a RuntimeException built from the error text, so the caller sees it as a
 * thrown exception. hasToken is a plain synchronous pass-through.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.http.TransistorAuthorizationToken
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspending service for the Transistor Authorization API
 */
object TransistorAuthorizationService {

    /**
     * The resulting TransistorToken gets the url passed in here, not one read from the Java token.
     * When no url is given, the result holds DEFAULT_URL.
     */
    suspend fun findOrCreateToken(
        context: Context,
        org: String,
        username: String,
        url: String = TransistorToken.DEFAULT_URL
    ): TransistorToken = suspendCancellableCoroutine { continuation ->
        TransistorAuthorizationToken.findOrCreate(
            context,
            org,
            username,
            url,
            object : TransistorAuthorizationToken.Callback {
                override fun onSuccess(token: TransistorAuthorizationToken) {
                    continuation.resume(TransistorToken(token, url))
                }

                override fun onFailure(error: String?) {
                    // A null error message falls back to a fixed text, so the exception message is
                    // never null.
                    continuation.resumeWithException(RuntimeException(error ?: "findOrCreateToken failed"))
                }
            }
        )
    }

    /**
     * Suspends until the destroy callback answers: success yields Unit, and failure is thrown as a
     * RuntimeException.
     */
    suspend fun destroyToken(context: Context, url: String): Unit = suspendCancellableCoroutine { continuation ->
        TransistorAuthorizationToken.destroyTokenForUrl(
            context,
            url,
            object : TSCallback {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onFailure(error: String?) {
                    continuation.resumeWithException(RuntimeException(error ?: "destroyToken failed"))
                }
            }
        )
    }

    /**
     * Does not suspend, and looks up by host, whereas the other calls take a full url.
     */
    fun hasToken(context: Context, host: String): Boolean {
        return TransistorAuthorizationToken.hasTokenForHost(context, host)
    }
}
