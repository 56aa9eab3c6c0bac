package com.dorbefen.locationmanager.adapter.callback;

/** Result of handing the log to a mail app. */
public interface TSEmailLogCallback {
    /**
     * Success means the log reached a mail app, as the interface describes.
     */
    void onSuccess();
    void onFailure(String error);
}
