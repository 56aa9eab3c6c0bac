package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor
import org.json.JSONObject

/**
 * Write-only editor proxy for HTTP/sync configuration.
 * Group blocks see setters only; reading a property throws.
 */
class HttpConfigEditor internal constructor(
    private val editor: Editor
) {
    /** @see HttpConfig.url */
    var url: String
        get() = throw UnsupportedOperationException("Use config.http.url to read")
        set(value) { editor.http().setUrl(value) }

    /** @see HttpConfig.method */
    var method: HttpMethod
        get() = throw UnsupportedOperationException("Use config.http.method to read")
        set(value) { editor.http().setMethod(value.value) }

    /** @see HttpConfig.rootProperty */
    var rootProperty: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setRootProperty(value) }

    /** @see HttpConfig.headers */
    var headers: Map<String, Any>
        get() = throw UnsupportedOperationException("Use config.http.headers to read")
        set(value) { editor.http().setHeaders(JSONObject(value)) }

    /** @see HttpConfig.params */
    var params: Map<String, Any>
        get() = throw UnsupportedOperationException("Use config.http.params to read")
        set(value) { editor.http().setParams(JSONObject(value)) }

    /** @see HttpConfig.timeout */
    var timeout: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setTimeout(value) }

    /** @see HttpConfig.autoSync */
    var autoSync: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setAutoSync(value) }

    /** @see HttpConfig.autoSyncThreshold */
    var autoSyncThreshold: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setAutoSyncThreshold(value) }

    /** @see HttpConfig.batchSync */
    var batchSync: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setBatchSync(value) }

    /** @see HttpConfig.maxBatchSize */
    var maxBatchSize: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setMaxBatchSize(value) }

    /** @see HttpConfig.disableAutoSyncOnCellular */
    var disableAutoSyncOnCellular: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.http().setDisableAutoSyncOnCellular(value) }
}
