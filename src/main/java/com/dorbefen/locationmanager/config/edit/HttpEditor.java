/*
 * Collects edits to the http group through chained setters that each put one key and return this
 * editor. adjustValue then normalises values: null stays null for every key, method is trimmed and
 * upper-cased with the root locale, so " post " becomes "POST", and a plain Map given for headers
 * or params is copied into a new JSONObject with string keys. Other values, including JSONObject
 * values, pass through unchanged.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.state.HttpState;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor for the {@code http.*} group.
 * <ul>
 *   <li>{@code method}: normalised to uppercase trimmed string on write.
 *   <li>{@code headers} and {@code params}: {@code Map} values are converted to
 *       a {@link JSONObject} before storage.
 * </ul>
 */
public final class HttpEditor extends AbstractGroupEditor<HttpState> {

    public HttpEditor(HttpState httpState) {
        this(httpState, true);
    }

    public HttpEditor(HttpState httpState, boolean trackExplicit) {
        super("http", httpState, trackExplicit);
    }

    public HttpEditor setAutoSync(boolean autoSync) {
        put("autoSync", autoSync);
        return this;
    }

    public HttpEditor setAutoSyncThreshold(int autoSyncThreshold) {
        put("autoSyncThreshold", autoSyncThreshold);
        return this;
    }

    public HttpEditor setBatchSync(boolean batchSync) {
        put("batchSync", batchSync);
        return this;
    }

    public HttpEditor setDisableAutoSyncOnCellular(boolean disableAutoSyncOnCellular) {
        put("disableAutoSyncOnCellular", disableAutoSyncOnCellular);
        return this;
    }

    /**
     * Takes Object so either a Map or a JSONObject can be given; any other type reaches
     * adjustValue and is returned unchanged.
     */
    public HttpEditor setHeaders(Object headers) {
        put("headers", headers);
        return this;
    }

    public HttpEditor setMaxBatchSize(int maxBatchSize) {
        put("maxBatchSize", maxBatchSize);
        return this;
    }

    public HttpEditor setMethod(String method) {
        put("method", method);
        return this;
    }

    public HttpEditor setParams(Object params) {
        put("params", params);
        return this;
    }

    public HttpEditor setRootProperty(String rootProperty) {
        put("rootProperty", rootProperty);
        return this;
    }

    public HttpEditor setTimeout(int timeout) {
        put("timeout", timeout);
        return this;
    }

    public HttpEditor setUrl(String url) {
        put("url", url);
        return this;
    }

    @Override
    public Object adjustValue(FieldIndex.Meta fm, Object value) {
        // Checked before the switch so a null method is not turned into the string "null" by
        // String.valueOf.
        if (value == null) return null;
        switch (fm.key) {
            case "method":
                return String.valueOf(value).trim().toUpperCase(Locale.ROOT);
            case "headers":
            case "params":
                // The JSONObject exclusion returns an object that is already JSON as is instead of
                // copying it.
                if (value instanceof Map && !(value instanceof JSONObject)) {
                    JSONObject json = new JSONObject();
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                        try {
                            // A key of 1 is stored as "1"; an entry that org.json rejects, such as
                            // a NaN or infinite double, is dropped, and copying continues with the
                            // remaining entries.
                            json.put(String.valueOf(entry.getKey()), entry.getValue());
                        } catch (JSONException ignored) {
                        }
                    }
                    return json;
                }
                return value;
            default:
                return value;
        }
    }
}
