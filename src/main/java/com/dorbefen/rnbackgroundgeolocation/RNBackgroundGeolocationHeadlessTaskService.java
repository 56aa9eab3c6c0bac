package com.dorbefen.rnbackgroundgeolocation;

import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The {@code app.headlessJobService} of a React Native app: each SDK event sent after the app's task is gone
 * runs the JS headless task {@value #TASK_KEY} with {name, params}, as the JS events carry them.
 */
public class RNBackgroundGeolocationHeadlessTaskService extends HeadlessJsTaskService {
    public static final String TASK_KEY = "BackgroundGeolocation";
    public static final long TIMEOUT_MS = 60_000L;

    @Override
    public HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        String name = intent.getStringExtra(BackgroundGeolocation.EXTRA_HEADLESS_EVENT);
        String params = intent.getStringExtra(BackgroundGeolocation.EXTRA_HEADLESS_PARAMS);
        // Without an event name there is nothing to dispatch. Returning null starts no JS task.
        if (name == null) return null;
        try {
            // params may hold any JSON value, not only an object, and a missing value becomes JSON
            // null. Malformed params land in the catch, and the event is dropped.
            JSONObject event = new JSONObject().put("name", name)
                    .put("params", params != null ? new JSONTokener(params).nextValue() : JSONObject.NULL);
            // React Native ends the task after TIMEOUT_MS, 60 000 ms. The final true lets it run
            // while the app is in the foreground too.
            return new HeadlessJsTaskConfig(TASK_KEY, RNBackgroundGeolocationModule.toMap(event), TIMEOUT_MS, true);
        } catch (JSONException e) {
            return null;
        }
    }
}
