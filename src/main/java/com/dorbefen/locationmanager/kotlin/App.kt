/*
 * Wraps the shared adapter's background-task calls so a Kotlin lambda receives each started task's
 * id, which the caller later passes to stopBackgroundTask.
 */
package com.dorbefen.locationmanager.kotlin

import android.content.Context

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSBackgroundTaskCallback

class App internal constructor(private val context: Context) {

    /**
     * The adapter instance is fetched from the context on every access, not cached.
     */
    private val adapter: BackgroundGeolocation get() = BackgroundGeolocation.getInstance(context)

    fun startBackgroundTask(callback: (Int) -> Unit) {
        adapter.startBackgroundTask(object : TSBackgroundTaskCallback {
            override fun onStart(taskId: Int) {
                callback(taskId)
            }

            // Cancellation is ignored, so the lambda hears only about starts.
            override fun onCancel(taskId: Int) {
            }
        })
    }

    fun stopBackgroundTask(taskId: Int) {
        adapter.stopBackgroundTask(taskId)
    }
}
