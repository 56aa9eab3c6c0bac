/*
 * Uploads stored location records to the configured URL on a single background thread, and deletes
 * them once the server accepts them. onInsert decides whether a new record should start an
 * automatic sync, and sync loops to drain the store one record or one batch at a time. post builds
 * the JSON body, adds a Bearer header when a JWT token is configured, and emits every answer on
 * the event bus. On a 401 it may call refresh once, which stores new tokens through the config
 * editor and emits an authorization event, then retries.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.edit.Editor;
import com.dorbefen.locationmanager.config.state.AuthState;
import com.dorbefen.locationmanager.config.state.HttpState;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.SQLiteLocationStore;
import com.dorbefen.locationmanager.event.AuthorizationEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the stored locations to {@code http.url}: one a request, or {@code batchSync} up to
 * {@code maxBatchSize}. A 2xx deletes what was sent; each answer is emitted as {@code http}.
 * With the JWT strategy, a 401 refreshes the token at {@code refreshUrl} and retries once.
 */
public final class HttpService {
    public static final String EVENT_HTTP = "http";
    public static final String EVENT_AUTHORIZATION = "authorization";

    private final Context context;
    private final SQLiteLocationStore store;
    /**
     * One worker thread runs every sync in order, so two syncs never read or delete the same
     * records at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public HttpService(Context context, SQLiteLocationStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /** Called after a record is stored: syncs when autoSync and the threshold say so. */
    public void onInsert() {
        HttpState http = TSConfig.getInstance(context).http();
        if (!http.hasUrl() || !http.autoSync) return;
        if (http.disableAutoSyncOnCellular && isMetered()) return;
        // Math.max makes any threshold below 1 act as 1, so with a threshold of 0 one stored
        // record is enough; with a threshold of 5 and 4 records nothing happens.
        if (store.count() < Math.max(1, http.autoSyncThreshold)) return;
        sync(null);
    }

    private boolean isMetered() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the network is treated as unmetered.
        return cm != null && cm.isActiveNetworkMetered();
    }

    /** Sends every stored record; the callback hears of the end, or of the first failure. */
    public void sync(TSCallback callback) {
        executor.execute(() -> {
            String error = null;
            try {
                HttpState http = TSConfig.getInstance(context).http();
                if (!http.hasUrl()) {
                    error = "No http.url configured";
                } else {
                    // The loop ends when the store is empty or on the first failed request; a
                    // failure leaves the unsent records in place for a later sync.
                    while (error == null) {
                        // Without batchSync, first() is wrapped in a singleton list, which holds
                        // null when the store is empty; that is why the next line checks for null
                        // as well as for emptiness.
                        List<LocationModel> records = http.batchSync ? store.getRecent(http.maxBatchSize) : Collections.singletonList(store.first());
                        if (records.isEmpty() || records.get(0) == null) break;
                        HttpResponse response = post(http, records, true);
                        // Records are deleted only after a 2xx, so a request that fails or throws
                        // loses nothing.
                        if (response.isSuccess()) store.deleteAll(records);
                        else error = "HTTP " + response.getStatus();
                    }
                }
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                TSLog.logger.error(TSLog.error("Sync failed: " + error));
            }
            if (callback != null) {
                // The callback runs on the executor thread, not on the caller's thread.
                if (error == null) callback.onSuccess(); else callback.onFailure(error);
            }
        });
    }

    private HttpResponse post(HttpState http, List<LocationModel> records, boolean mayRefresh) throws Exception {
        // The params are copied by reparsing their text, so putting the records into the body
        // never changes the configured params.
        JSONObject body = http.params != null ? new JSONObject(http.params.toString()) : new JSONObject();
        if (http.batchSync) {
            JSONArray array = new JSONArray();
            for (LocationModel r : records) array.put(r.json);
            // Example: with rootProperty "location" and params {"a":1}, a batch is sent as
            // {"a":1,"location":[...]}, and a single record as {"a":1,"location":{...}}.
            body.put(http.rootProperty, array);
        } else {
            body.put(http.rootProperty, records.get(0).json);
        }
        Map<String, String> headers = headers(http.headers);
        AuthState auth = TSConfig.getInstance(context).auth();
        // The Bearer header is added only when the strategy is JWT, in any letter case, and the
        // access token is non-empty.
        boolean jwt = "JWT".equalsIgnoreCase(auth.strategy) && auth.accessToken != null && !auth.accessToken.isEmpty();
        if (jwt) headers.put("Authorization", "Bearer " + auth.accessToken);
        HttpResponse response = HttpResponse.send(http.method, http.url, body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json", headers, http.timeout);
        // Every response is emitted, including a 401 that is about to be retried.
        TSEventBus.get().emit(EVENT_HTTP, response);
        // mayRefresh is false on the retry, so each request refreshes at most once and cannot
        // loop.
        if (response.getStatus() == 401 && jwt && mayRefresh && auth.refreshUrl != null && !auth.refreshUrl.isEmpty()) {
            // If the refresh fails, the original 401 response is returned and sync reports "HTTP
            // 401".
            if (refresh(auth)) return post(http, records, false);
        }
        return response;
    }

    /** Posts {@code refreshPayload} to {@code refreshUrl}, stores the new tokens, emits {@code authorization}. */
    private boolean refresh(AuthState auth) {
        AuthorizationEvent event;
        try {
            JSONObject payload = new JSONObject();
            if (auth.refreshPayload != null) {
                for (Map.Entry<String, Object> e : auth.refreshPayload.entrySet()) {
                    Object v = e.getValue();
                    // In string values, "{refreshToken}" is replaced by the current refresh token;
                    // values that are not strings are sent unchanged.
                    payload.put(e.getKey(), v instanceof String ? ((String) v).replace("{refreshToken}", auth.refreshToken) : v);
                }
            }
            Map<String, String> headers = new HashMap<>();
            if (auth.refreshHeaders != null) {
                for (Map.Entry<String, Object> e : auth.refreshHeaders.entrySet()) headers.put(e.getKey(), String.valueOf(e.getValue()));
            }
            HttpResponse response = HttpResponse.send("POST", auth.refreshUrl, payload.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json", headers, TSConfig.getInstance(context).http().timeout);
            if (response.isSuccess()) {
                JSONObject json = new JSONObject(response.getResponseText());
                // The response may name the token in camelCase or snake_case; camelCase wins when
                // both are present.
                String access = json.optString("accessToken", json.optString("access_token", ""));
                // Throwing here sends control to the catch, which records a failed event with
                // status 0.
                if (access.isEmpty()) throw new JSONException("no accessToken in refresh response");
                Editor editor = TSConfig.getInstance(context).edit();
                editor.auth().setAccessToken(access);
                String refreshToken = json.optString("refreshToken", json.optString("refresh_token", ""));
                // The stored refresh token is replaced only when the response carries a new one.
                if (!refreshToken.isEmpty()) editor.auth().setRefreshToken(refreshToken);
                if (json.has("expires")) editor.auth().setExpires(json.optLong("expires"));
                editor.commit();
                event = new AuthorizationEvent(true, response.getStatus(), json, null);
            } else {
                event = new AuthorizationEvent(false, response.getStatus(), null, response.getResponseText());
            }
        } catch (Exception e) {
            // Status 0 marks a failure caused by an exception rather than by an HTTP answer.
            event = new AuthorizationEvent(false, 0, null, e.getMessage());
        }
        // The event is emitted whatever the outcome, and its success flag is the return value.
        TSEventBus.get().emit(EVENT_AUTHORIZATION, event);
        return event.isSuccessful();
    }

    private static Map<String, String> headers(JSONObject json) {
        Map<String, String> headers = new HashMap<>();
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                // optString turns a non-string value, such as a number, into its text form.
                headers.put(k, json.optString(k));
            }
        }
        return headers;
    }
}
