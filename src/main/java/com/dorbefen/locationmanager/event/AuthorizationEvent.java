/*
 * Records the outcome of a token refresh: a success flag, the status code, the parsed response and
 * an error message. toJson always writes success and status, and toMap converts that same JSON.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.util.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The result of refreshing the authorization token. */
public final class AuthorizationEvent {
    private final boolean success;
    private final int statusCode;
    private final JSONObject response;
    private final String error;

    public AuthorizationEvent(boolean success, int statusCode, JSONObject response, String error) {
        this.success = success;
        this.statusCode = statusCode;
        this.response = response;
        this.error = error;
    }

    public boolean isSuccessful() { return success; }
    public int getStatusCode() { return statusCode; }
    public JSONObject getResponse() { return response; }
    public String getError() { return error; }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
            json.put("status", statusCode);
            // A null response or error is left out of the JSON instead of being written as null,
            // so a consumer should check whether the key is present.
            if (response != null) json.put("response", response);
            if (error != null) json.put("error", error);
        } catch (JSONException ignore) {}
        return json;
    }

    public Map<String, Object> toMap() { return Util.toMapUnchecked(toJson()); }
}
