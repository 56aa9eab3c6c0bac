/*
 * Adapts an AutoCloseable token into a no-argument function that closes it.
 */
package com.dorbefen.locationmanager.kotlin

internal class BGGeoOnPowerSaveChangeClosure(
    private val token: AutoCloseable,
) : () -> Unit {
    override fun invoke() {
        token.close()
    }
}
