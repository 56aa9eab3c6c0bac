/*
 * Wraps the library connectivity event, recording hasConnection() once at construction.
 */
package com.dorbefen.locationmanager.kotlin.events

class ConnectivityChangeEvent internal constructor(
        event: com.dorbefen.locationmanager.event.ConnectivityChangeEvent
) {
    val isConnected = event.hasConnection()
}
