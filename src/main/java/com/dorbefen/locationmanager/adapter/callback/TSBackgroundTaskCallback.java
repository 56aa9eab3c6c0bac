package com.dorbefen.locationmanager.adapter.callback;

/** Start of a background task, and its cancellation once it ran past its limit. */
public interface TSBackgroundTaskCallback {
    /**
     * taskId links an onStart to any later onCancel for the same task.
     */
    void onStart(int taskId);
    void onCancel(int taskId);
}
