/*
 * Wraps an AutoCloseable token so that invoking the wrapper closes it.
 */
package com.dorbefen.locationmanager.kotlin

internal class BGGeoOnHeartbeatClosure(
    private val token: AutoCloseable,
) : () -> Unit {
    override fun invoke() {
        token.close()
    }
}
