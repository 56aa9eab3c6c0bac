/*
 * Adapts an AutoCloseable token into a function that closes it when called.
 */
package com.dorbefen.locationmanager.kotlin

internal class BGGeoOnConnectivityChangeClosure(
    private val token: AutoCloseable,
) : () -> Unit {
    override fun invoke() {
        token.close()
    }
}
