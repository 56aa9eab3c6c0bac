/*
 * Discards both outcomes, so a failure here reaches no caller at all.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.adapter.callback.TSCallback

/**
 * No-op completion callback.
 */
internal class BGGeoStopWatchPositionCallback : TSCallback {
    override fun onSuccess() {}

    override fun onFailure(error: String?) {}
}
