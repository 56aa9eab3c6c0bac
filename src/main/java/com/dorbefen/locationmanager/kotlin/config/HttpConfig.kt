package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.util.Util
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP/sync configuration for location upload and headers.
 * Every setter commits its change immediately.
 */
class HttpConfig internal constructor(private val context: Context) {

    /**
     * Looked up through getInstance on every access instead of being held in a field. Each read
     * and each setter uses whatever instance getInstance returns at that moment.
     */
    private val tsConfig: TSConfig
        get() = TSConfig.getInstance(context)

    // ============================================================
    // HELPER METHODS
    // ============================================================

    /**
     * Applies [block] to a fresh config editor and commits it.
     */
    private fun edit(block: (Editor) -> Unit) {
        val editor = tsConfig.edit()!!
        block(editor)
        editor.commit()
    }

    // ============================================================
    // HTTP PROPERTIES
    // ============================================================

    /**
     * HTTP endpoint URL for location uploads.
     */
    var url: String
        get() = tsConfig.http().url
        set(value) {
            // Each setter opens its own editor and commits it, so setting several properties here
            // costs one commit each and they are not applied as one change. HttpConfigEditor
            // writes into a shared editor instead.
            val editor = tsConfig.edit()
            editor.http().setUrl(value)
            editor.commit()
        }

    /**
     * HTTP method for location uploads (POST, PUT, PATCH).
     */
    var method: HttpMethod
        get() = HttpMethod.fromValue(tsConfig.http().method)
        set(value) {
            // Stores the enum's string value, the same string fromValue matches on read, so a
            // round trip returns the same method.
            val editor = tsConfig.edit()
            editor.http().setMethod(value.value)
            editor.commit()
        }

    /**
     * Root JSON property for wrapping HTTP POST body.
     */
    var rootProperty: String
        get() = tsConfig.http().rootProperty
        set(value) {
            val editor = tsConfig.edit()
            editor.http().setRootProperty(value)
            editor.commit()
        }

    /**
     * HTTP headers sent with each location upload, read as a Map.
     */
    var headers: Map<String, Any>
        /**
         * Kotlin has no checked exceptions. This exposes to Java callers the JSONException that
         * converting the stored JSON to a Map can raise.
         */
        @Throws(JSONException::class)
        get() = Util.toMap(tsConfig.http().headers)
        set(value) {
            val editor = tsConfig.edit()
            // The map goes through JSONObject's Map constructor before storing, so an empty map
            // stores an empty JSON object.
            editor.http().setHeaders(JSONObject(value))
            editor.commit()
        }

    /**
     * Additional JSON parameters sent with each location upload, read as a Map.
     */
    var params: Map<String, Any>
        @Throws(JSONException::class)
        get() = Util.toMap(tsConfig.http().params)
        set(value) {
            val editor = tsConfig.edit()
            editor.http().setParams(JSONObject(value))
            editor.commit()
        }

    /**
     * HTTP request timeout.
     */
    var timeout: Int
        get() = tsConfig.http().timeout
        set(value) {
            val editor = tsConfig.edit()
            editor.http().setTimeout(value)
            editor.commit()
        }

    /**
     * Automatically POST locations to [url] upon recording.
     */
    var autoSync: Boolean
        get() = tsConfig.http().autoSync
        set(value) {
            val editor = tsConfig.edit()
            editor.http().setAutoSync(value)
            editor.commit()
        }

    /**
     * Threshold of unsynced locations for triggering auto-sync.
     */
    var autoSyncThreshold: Int
        get() = tsConfig.http().autoSyncThreshold
        set(value) {
            val editor = tsConfig.edit()
            editor.http().setAutoSyncThreshold(value)
            editor.commit()
        }

    /**
     * Batch multiple locations into a single HTTP request.
     */
    var batchSync: Boolean
        get() = tsConfig.http().batchSync
        set(value) {
            val editor = tsConfig.edit()
            editor.http().setBatchSync(value)
            editor.commit()
        }

    /**
     * Maximum number of locations to batch per HTTP request.
     */
    var maxBatchSize: Int
        get() = tsConfig.http().maxBatchSize
        set(value) {
            val editor = tsConfig.edit()
            editor.http().setMaxBatchSize(value)
            editor.commit()
        }

    /**
     * Disable automatic HTTP sync when device is on cellular.
     */
    var disableAutoSyncOnCellular: Boolean
        get() = tsConfig.http().disableAutoSyncOnCellular
        set(value) {
            val editor = tsConfig.edit()
            editor.http().setDisableAutoSyncOnCellular(value)
            editor.commit()
        }
}
