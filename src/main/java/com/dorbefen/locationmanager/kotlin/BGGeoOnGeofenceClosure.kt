package com.dorbefen.locationmanager.kotlin

/** Closes the wrapped token on invoke. */
internal class BGGeoOnGeofenceClosure(
    private val token: AutoCloseable,
) : () -> Unit {
    /**
     * Every call closes again; AutoCloseable does not require repeated close calls to be harmless.
     */
    override fun invoke() {
        token.close()
    }
}
