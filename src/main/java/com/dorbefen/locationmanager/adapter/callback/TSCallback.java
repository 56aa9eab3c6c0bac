package com.dorbefen.locationmanager.adapter.callback;

/** Success or failure of an SDK call. */
public interface TSCallback {
    /**
     * onFailure carries an error message as text, not a numeric code.
     */
    void onSuccess();
    void onFailure(String error);
}
