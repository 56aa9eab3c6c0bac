/*
 * Gets an access token for a tracking server and keeps it in SharedPreferences, keyed by the
 * server's host. findOrCreate returns a stored token right away on the caller's thread. Otherwise
 * it registers the device by a POST on a shared background thread and saves the parsed token.
 * fromJson reads both the server's answer and the saved form, and the destroy and has methods
 * remove or test the entry for the same host key.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** A token of the Transistor tracking service, registered once a host and kept per host. */
public final class TransistorAuthorizationToken {
    /**
     * The key of each entry is a host, and its value is the token saved as JSON.
     */
    public static final String PREFS_NAME = "TransistorAuthorizationToken";
    public static final String DEVICES_PATH = "/api/devices";

    /** Result of {@link #findOrCreate}. */
    public interface Callback {
        void onSuccess(TransistorAuthorizationToken token);
        void onFailure(String error);
    }

    /**
     * The executor is static, so every registration in the process runs on one thread, in order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final String accessToken;
    private final String refreshToken;
    private final long expires;

    public TransistorAuthorizationToken(String accessToken, String refreshToken, long expires) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expires = expires;
    }

    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public long getExpires() { return expires; }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String hostOf(String url) {
        String host = Uri.parse(url).getHost();
        // A URL with a scheme reduces to its host, so different ports or paths on the same host
        // share one token; a string with no host part is used unchanged as the key.
        return host != null ? host : url;
    }

    /** The stored token for that host, else one registered by a POST to {@code url + /api/devices}. */
    public static void findOrCreate(Context context, String org, String username, String url, Callback callback) {
        String stored = prefs(context).getString(hostOf(url), null);
        if (stored != null) {
            try {
                // A stored token makes the callback run at once on the caller's thread; a
                // registration calls back later on the executor thread.
                callback.onSuccess(fromJson(new JSONObject(stored)));
                return;
            } catch (JSONException ignore) { /* register again */ }
        }
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("org", org)
                        .put("username", username)
                        .put("device_id", Build.MODEL + "-" + Build.ID)
                        .put("device_model", Build.MODEL)
                        .put("device_manufacturer", Build.MANUFACTURER)
                        .put("device_framework", "android")
                        .put("device_version", Build.VERSION.RELEASE);
                HttpResponse response = HttpResponse.send("POST", url + DEVICES_PATH,
                        body.toString().getBytes(StandardCharsets.UTF_8), "application/json", null, 60000);
                if (!response.isSuccess()) {
                    // The failure message carries both the status and the server's response text.
                    callback.onFailure("Token request failed: HTTP " + response.getStatus() + " " + response.getResponseText());
                    return;
                }
                JSONObject json = new JSONObject(response.getResponseText());
                TransistorAuthorizationToken token = fromJson(json);
                // The token is always saved with camelCase keys, whichever naming the server used,
                // and fromJson reads it back the same way.
                JSONObject save = new JSONObject().put("accessToken", token.accessToken)
                        .put("refreshToken", token.refreshToken).put("expires", token.expires);
                // apply writes in the background, so a hasTokenForHost call made right after still
                // sees the in-memory value.
                prefs(context).edit().putString(hostOf(url), save.toString()).apply();
                callback.onSuccess(token);
            } catch (Exception e) {
                // Network errors, JSON errors and a response without an access token all end here.
                callback.onFailure("Token request failed: " + e.getMessage());
            }
        });
    }

    private static TransistorAuthorizationToken fromJson(JSONObject json) throws JSONException {
        String access = json.optString("accessToken", json.optString("access_token", ""));
        if (access.isEmpty()) throw new JSONException("no accessToken");
        return new TransistorAuthorizationToken(access,
                json.optString("refreshToken", json.optString("refresh_token", "")),
                json.optLong("expires", -1));
    }

    public static void destroyTokenForUrl(Context context, String url, TSCallback callback) {
        prefs(context).edit().remove(hostOf(url)).apply();
        // The callback is called synchronously after the entry is removed.
        callback.onSuccess();
    }

    public static boolean hasTokenForHost(Context context, String host) {
        // The argument also passes through hostOf, so either a full URL or a bare host can be
        // given.
        return prefs(context).contains(hostOf(host));
    }
}
