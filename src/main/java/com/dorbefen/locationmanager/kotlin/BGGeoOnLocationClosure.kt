/*
 * Turns an AutoCloseable token into a function whose call closes it.
 */
package com.dorbefen.locationmanager.kotlin

internal class BGGeoOnLocationClosure(
    private val token: AutoCloseable,
) : () -> Unit {
    override fun invoke() {
        token.close()
    }
}
