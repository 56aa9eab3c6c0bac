/*
 * Stages overrides for the "authorization" group. adjustValue turns refreshPayload and
 * refreshHeaders into maps before coercion, whether they arrive as null, a JSONObject or a single
 * value. setAuthorization copies only the entries of a generic map that have the expected type,
 * and reset stages cleared token and refresh values.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.meta.FieldIndex;
import com.dorbefen.locationmanager.config.state.AuthState;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema-driven group editor for {@code authorization}.
 *
 * <p>Provides setters for authorization-related configuration and handles
 * normalization of refresh headers and payload maps.</p>
 *
 * <p><b>Features:</b></p>
 * <ul>
 *   <li>Stores access/refresh token strategy and expiry metadata.</li>
 *   <li>Supports header/payload refresh configurations.</li>
 *   <li>Allows refresh metadata to be cleared via {@link #reset()}.</li>
 *   <li>Converts raw JSON into maps of simple values.</li>
 * </ul>
 *
 * <p><b>Usage:</b></p>
 * <pre>{@code
 * AuthEditor editor = new AuthEditor(baseAuth);
 * editor.setAccessToken("token123")
 *       .setRefreshUrl("https://auth.example/refresh")
 *       .setRefreshPayload(Map.of("token", "{refreshToken}"));
 * AuthState updated = editor.build();
 * }</pre>
 */
public final class AuthEditor extends AbstractGroupEditor<AuthState> {

    public AuthEditor(AuthState base) {
        this(base, true);
    }

    public AuthEditor(AuthState base, boolean trackExplicit) {
        super("authorization", base, trackExplicit);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object adjustValue(FieldIndex.Meta meta, Object v) {
        // A Map passes through untouched. A JSONObject is flattened by Util.toMap. Any other value
        // becomes {"value": its string form}, so 42 becomes {value="42"}.
        if ("refreshPayload".equals(meta.key) || "refreshHeaders".equals(meta.key)) {
            if (v == null) return Collections.emptyMap();

            if (!(v instanceof Map)) {
                if (v instanceof JSONObject) {
                    try {
                        Map<String,Object> raw = Util.toMap((JSONObject) v);
                        Map<String,Object> norm = new HashMap<>();
                        for (Map.Entry<String,Object> e : raw.entrySet()) {
                            Object val = e.getValue();
                            // Values other than String, Number or Boolean are replaced by their
                            // String.valueOf text. For example, {"a":1,"b":{...}} keeps a as 1 and
                            // turns b into a string.
                            if (val != null && !(val instanceof String) && !(val instanceof Number) && !(val instanceof Boolean)) {
                                // e.g., nested JSONObject, JSONArray, Map
                                norm.put(e.getKey(), String.valueOf(val));
                            } else {
                                norm.put(e.getKey(), val);
                            }
                        }
                        v = norm;
                    } catch (JSONException ex) {
                        // A parse error drops every entry and yields an empty map, after logging
                        // the field name.
                        TSLog.logger.error(TSLog.error("JSON error parsing authorization." + meta.key + ": " + ex.getMessage()), ex);
                        return Collections.emptyMap(); // safe default on parse error
                    }
                } else {
                    // any other single value wrapped as single entry
                    v = Collections.singletonMap("value", v != null ? String.valueOf(v) : null);
                }
            }
        }
        return v;
    }

    /**
     * refreshUrl and strategy are left untouched. With tracking on, every key staged here counts
     * as explicitly set.
     */
    public AuthEditor reset() {
        setAccessToken("");
        setRefreshToken("");
        setExpires(0L);
        setRefreshPayload(Collections.emptyMap());
        setRefreshHeaders(Collections.emptyMap());
        return this;
    }

    // ---- Common setters (canonical flat keys) ----
    public AuthEditor setAccessToken(String token) { return (AuthEditor) put("accessToken", token); }
    /**
     * A null map does nothing. Each entry is applied only when its type matches, and anything else
     * is skipped silently. The header and payload maps are wrapped in JSONObject, so adjustValue
     * later stringifies their nested values.
     */
    @SuppressWarnings("unchecked")
    public AuthEditor setAuthorization(Map<String,Object> authorization) {
        if (authorization != null) {
            Object accessToken = authorization.get("accessToken");
            if (accessToken instanceof String) {
                setAccessToken((String) accessToken);
            }
            Object refreshToken = authorization.get("refreshToken");
            if (refreshToken instanceof String) {
                setRefreshToken((String) refreshToken);
            }
            Object refreshUrl = authorization.get("refreshUrl");
            if (refreshUrl instanceof String) {
                setRefreshUrl((String) refreshUrl);
            }
            Object refreshHeaders = authorization.get("refreshHeaders");
            if (refreshHeaders instanceof Map) {
                try {
                    JSONObject json = new JSONObject((Map<?, ?>) refreshHeaders);
                    setRefreshHeaders(json);
                } catch (Exception e) {
                    TSLog.logger.warn(TSLog.warn("AuthEditor.setAuthorization: failed to parse refreshHeaders: " + e));
                }
            }
            Object refreshPayload = authorization.get("refreshPayload");
            if (refreshPayload instanceof Map) {
                try {
                    JSONObject json = new JSONObject((Map<?, ?>) refreshPayload);
                    setRefreshPayload(json);
                } catch (Exception e) {
                    TSLog.logger.warn(TSLog.warn("AuthEditor.setAuthorization: failed to parse refreshPayload: " + e));
                }
            }
            Object expires = authorization.get("expires");
            // A Number is truncated by longValue, so 12.9 becomes 12. A String must parse as a
            // long, so "3600" becomes 3600. An unparseable string leaves expires unstaged.
            if (expires instanceof Number) {
                setExpires(((Number) expires).longValue());
            } else if (expires instanceof String) {
                try {
                    setExpires(Long.parseLong((String) expires));
                } catch (NumberFormatException e) {
                    // ignore invalid expires value
                }
            }
            Object strategy = authorization.get("strategy");
            if (strategy instanceof String) {
                setStrategy((String) strategy);
            }
        }
        return this;
    }
    public AuthEditor setExpires(long ms) { return (AuthEditor) put("expires", ms); }
    /**
     * The map is staged as given. Because adjustValue passes a Map through, its nested values are
     * not stringified as they are through the JSONObject overload.
     */
    public AuthEditor setRefreshHeaders(Map<String,Object> map) {

        return (AuthEditor) put("refreshHeaders", map);
    }
    public AuthEditor setRefreshPayload(Map<String,Object> map) {
        return (AuthEditor) put("refreshPayload", map);
    }
    public AuthEditor setRefreshToken(String token) { return (AuthEditor) put("refreshToken", token); }
    public AuthEditor setRefreshUrl(String url) { return (AuthEditor) put("refreshUrl", url); }
    public AuthEditor setStrategy(String strategy) { return (AuthEditor) put("strategy", strategy); }

    public AuthEditor setRefreshHeaders(JSONObject json) {
        return (AuthEditor) put("refreshHeaders", json);
    }

    public AuthEditor setRefreshPayload(JSONObject json) {
        return (AuthEditor) put("refreshPayload", json);
    }
}
