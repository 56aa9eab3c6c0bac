package com.dorbefen.locationmanager.event;

/** The network connection came or went. */
public final class ConnectivityChangeEvent {
    private final boolean connected;

    /**
     * true when a connection is now available, false when it was lost.
     */
    public ConnectivityChangeEvent(boolean connected) { this.connected = connected; }

    public boolean hasConnection() { return connected; }
}
