/*
 * Exposes an AutoCloseable token as a function that closes it.
 */
package com.dorbefen.locationmanager.kotlin

internal class BGGeoOnNotificationActionClosure(
    private val token: AutoCloseable,
) : () -> Unit {
    override fun invoke() {
        token.close()
    }
}
