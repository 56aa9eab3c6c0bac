/*
 * Holds an immutable snapshot of the HTTP sync settings: the target URL and method, the auto-sync
 * and batching switches, the headers and params JSON, the timeout and the root property name. Each
 * field is annotated with its flat key, its default and its allowed values or range. The
 * constructor stores its eleven arguments in the order CtorOrder lists them, and hasUrl is the
 * only derived check.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

import org.json.JSONObject;

/** Immutable HTTP config state. */
@ConfigGroup("http")
@CtorOrder({ "url", "method", "autoSync", "autoSyncThreshold", "disableAutoSyncOnCellular",
        "batchSync", "maxBatchSize", "headers", "params", "timeout", "rootProperty"
})
public final class HttpState {
    @ConfigProp(flat = "url", group = "http")
    @ConfigSpec(defaultString = "", hasDefaultString = true, regex = "^$|https?://.+")
    public final String url;

    @ConfigProp(flat = "method", group = "http")
    @ConfigSpec(defaultString = "POST", hasDefaultString = true, oneOf = { "POST", "PUT", "PATCH" })
    public final String method;

    @ConfigProp(flat = "autoSync", group = "http")
    @ConfigSpec(defaultBoolean = true, hasDefaultBoolean = true)
    public final boolean autoSync;

    @ConfigProp(flat = "autoSyncThreshold", group = "http")
    @ConfigSpec(defaultInt = 0, hasDefaultInt = true, minLong = 0, maxLong = 10000)
    public final int autoSyncThreshold;

    @ConfigProp(flat = "disableAutoSyncOnCellular", group = "http")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean disableAutoSyncOnCellular;

    @ConfigProp(flat = "batchSync", group = "http")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean batchSync;

    // The default of -1 sits exactly on this field's minimum.
    @ConfigProp(flat = "maxBatchSize", group = "http")
    @ConfigSpec(defaultInt = -1, hasDefaultInt = true, minLong = -1, maxLong = 10000)
    public final int maxBatchSize;

    // headers is the only field in this class marked redact. Both headers and params default to an
    // empty JSON object.
    @ConfigProp(flat = "headers", group = "http", redact = true)
    @ConfigSpec(defaultJson = "{}", hasDefaultJson = true)
    public final JSONObject headers;

    @ConfigProp(flat = "params", group = "http")
    @ConfigSpec(defaultJson = "{}", hasDefaultJson = true)
    public final JSONObject params;

    // The flat key "httpTimeout" differs from the field name, while CtorOrder lists the field name
    // "timeout". The allowed range starts at -1.
    @ConfigProp(flat = "httpTimeout", group = "http")
    @ConfigSpec(defaultInt = 60000, hasDefaultInt = true, minLong = -1, maxLong = 600000)
    public final int timeout;

    // As with timeout, the flat key "httpRootProperty" differs from the name "rootProperty" that
    // CtorOrder uses.
    @ConfigProp(flat = "httpRootProperty", group = "http")
    @ConfigSpec(defaultString = "location", hasDefaultString = true)
    public final String rootProperty;

    public HttpState(String url,
                     String method,
                     boolean autoSync,
                     int autoSyncThreshold,
                     boolean disableAutoSyncOnCellular,
                     boolean batchSync,
                     int maxBatchSize,
                     JSONObject headers,
                     JSONObject params,
                     int timeout,
                     String rootProperty) {
        this.url = url;
        this.method = method;
        this.autoSync = autoSync;
        this.autoSyncThreshold = autoSyncThreshold;
        this.disableAutoSyncOnCellular = disableAutoSyncOnCellular;
        this.batchSync = batchSync;
        this.maxBatchSize = maxBatchSize;
        // Both JSONObject references are stored as passed, not copied, so a caller who later
        // mutates them also changes this state.
        this.headers = headers;
        this.params = params;
        this.timeout = timeout;
        this.rootProperty = rootProperty;
    }

    public boolean hasUrl() {
        // Returns false for null, for "" and for whitespace-only values such as "   ". A non-blank
        // URL is not checked against the spec's regex here.
        return url != null && !url.trim().isEmpty();
    }
}
