package com.dorbefen.locationmanager.kotlin

import android.app.Activity
import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSEmailLogCallback
import com.dorbefen.locationmanager.adapter.callback.TSGetLogCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.data.SQLQuery
import com.dorbefen.locationmanager.kotlin.config.LogLevel
import com.dorbefen.locationmanager.logger.TSLog
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Logger interface for the Transistor Background Geolocation SDK.
 *
 * Reads, shares, uploads and clears the native log, and writes messages to it.
 */
class Logger internal constructor(private val context: Context) {

    /**
     * Passed unchanged to the query's order. buildQuery does not check it, so any other integer is
     * forwarded as is.
     */
    companion object {
        const val ORDER_ASC = 1
        const val ORDER_DESC = -1
    }

    /**
     * Looked up on every access rather than stored, so each call goes through
     * BackgroundGeolocation.getInstance with the held context.
     */
    private val adapter: BackgroundGeolocation
        get() = BackgroundGeolocation.getInstance(context)

    // ─────────────────────────────────────────────────────────────────────────
    // Core log query
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns log lines as a single string.
     *
     * @param start Start timestamp (ms since epoch), 0 = no filter.
     * @param end End timestamp (ms since epoch), 0 = no filter.
     * @param order [ORDER_ASC] or [ORDER_DESC]. Defaults to ASC.
     * @param limit Maximum number of lines to return. 0 = unlimited.
     */
    suspend fun getLog(
        start: Long = 0L,
        end: Long = 0L,
        order: Int = ORDER_ASC,
        limit: Int = 0
    ): String = suspendCancellableCoroutine { cont ->
        TSLog.getLog(buildQuery(start, end, order, limit), object : TSGetLogCallback {
            // The native callback resumes the suspended caller. A null failure message is replaced
            // with fixed text, so the exception always carries a message.
            override fun onSuccess(log: String) = cont.resume(log)
            override fun onFailure(error: String?) =
                cont.resumeWithException(RuntimeException(error ?: "getLog failed"))
        })
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Share / post
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Emails the log to the specified address.
     * @param email Destination email address.
     */
    suspend fun emailLog(
        email: String,
        activity: Activity,
        start: Long = 0L,
        end: Long = 0L,
        order: Int = ORDER_ASC,
        limit: Int = 0
    ) = suspendCancellableCoroutine<Unit> { cont ->
        TSLog.emailLog(activity, email, buildQuery(start, end, order, limit), object : TSEmailLogCallback {
            // Completes with Unit; a native failure surfaces as a RuntimeException thrown from the
            // suspending call.
            override fun onSuccess() = cont.resume(Unit)
            override fun onFailure(error: String?) =
                cont.resumeWithException(RuntimeException(error ?: "emailLog failed"))
        })
    }

    /**
     * Uploads the log to a URL.
     * @param url Upload endpoint.
     */
    suspend fun uploadLog(
        url: String,
        start: Long = 0L,
        end: Long = 0L,
        order: Int = ORDER_ASC,
        limit: Int = 0
    ) = suspendCancellableCoroutine<Unit> { cont ->
        TSLog.uploadLog(context, url, buildQuery(start, end, order, limit), object : TSCallback {
            override fun onSuccess() = cont.resume(Unit)
            override fun onFailure(error: String?) =
                cont.resumeWithException(RuntimeException(error ?: "uploadLog failed"))
        })
    }

    /**
     * Destroys all log entries.
     */
    suspend fun destroyLog() = suspendCancellableCoroutine<Unit> { cont ->
        TSLog.destroyLog(object : TSCallback {
            // No query is built here, so every entry is removed regardless of time or limit.
            override fun onSuccess() = cont.resume(Unit)
            override fun onFailure(error: String?) =
                cont.resumeWithException(RuntimeException(error ?: "destroyLog failed"))
        })
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Log level
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * The current SDK log level.
     */
    var logLevel: LogLevel
        get() = LogLevel.fromValue(TSConfig.getInstance(context).logger().logLevel)
        set(value) {
            // Changes made through the editor only persist once commit() runs, and the getter
            // reads the stored config, so it sees the new level only after that.
            val editor = TSConfig.getInstance(context).edit()
            editor.logger().setLogLevel(value.value)
            editor.commit()
        }

    // ─────────────────────────────────────────────────────────────────────────
    // Writing to native log
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Writes to the native log at the specified level.
     * @param level One of: "debug", "info", "warn", "warning", "error"; anything else logs as debug.
     */
    fun log(level: String, message: String) {
        // Lowercasing makes the match case-insensitive, so "WARNING" and "Warn" both go to warn.
        // Unknown levels fall through to debug.
        when (level.lowercase()) {
            "debug" -> TSLog.logger.debug(message)
            "info" -> TSLog.logger.info(message)
            "warn", "warning" -> TSLog.logger.warn(message)
            "error" -> TSLog.logger.error(message)
            else -> TSLog.logger.debug(message)
        }
    }

    fun debug(message: String) = TSLog.logger.debug(message)
    fun info(message: String) = TSLog.logger.info(message)
    fun warn(message: String) = TSLog.logger.warn(message)
    fun error(message: String) = TSLog.logger.error(message)
    fun notice(message: String) = TSLog.logger.info(message)  // written at info level

    // ─────────────────────────────────────────────────────────────────────────
    // Sound
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Plays the tone with the given id.
     */
    fun playSound(soundId: Int) = adapter.startTone(soundId)

    // ─────────────────────────────────────────────────────────────────────────
    // Internals
    // ─────────────────────────────────────────────────────────────────────────

    private fun buildQuery(start: Long, end: Long, order: Int, limit: Int): SQLQuery {
        // Start, end and limit at zero or below leave that filter unset, while order is always
        // applied. For example, getLog(limit = 50) sets only ascending order and a 50-line limit.
        val query = SQLQuery.create()
        if (start > 0) query.setStart(start)
        if (end > 0) query.setEnd(end)
        query.setOrder(order)
        if (limit > 0) query.setLimit(limit)
        return query
    }
}
