package com.dorbefen.locationmanager.adapter.callback;

/** The stored log lines. */
public interface TSGetLogCallback {
    /**
     * The whole log arrives as one String, not line by line.
     */
    void onSuccess(String log);
    void onFailure(String error);
}
