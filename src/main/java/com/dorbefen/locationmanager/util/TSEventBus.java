/*
 * Process-wide publish/subscribe hub that maps an event name to listeners registered under random
 * ids. on returns the id that off later needs, and emit delivers an event to a snapshot of that
 * name's current listeners. All map access goes through the single lock object.
 */
package com.dorbefen.locationmanager.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class TSEventBus {
    public static final TSEventBus INSTANCE = new TSEventBus();
    public static final String EVENT_LOCATION_UPDATE = "locationUpdate";

    /**
     * Event name to listener id to listener; these are plain HashMaps, so every access must hold
     * lock.
     */
    public final Map<String, Map<String, Listener>> listeners = new HashMap<>();
    public final Object lock = new Object();

    public interface Listener {
        void onEvent(Object event);
    }

    private TSEventBus() {}

    public static TSEventBus get() { return INSTANCE; }

    public String on(String eventName, Listener listener) {
        // Rejected arguments return an empty id, which off ignores.
        if (eventName == null || eventName.isEmpty() || listener == null) return "";
        String listenerId = UUID.randomUUID().toString();
        synchronized (lock) {
            Map<String, Listener> perEvent = listeners.get(eventName);
            if (perEvent == null) { perEvent = new HashMap<>(); listeners.put(eventName, perEvent); }
            perEvent.put(listenerId, listener);
        }
        return listenerId;
    }

    public void off(String eventName, String listenerId) {
        if (eventName == null || eventName.isEmpty() || listenerId == null || listenerId.isEmpty()) return;
        synchronized (lock) {
            Map<String, Listener> perEvent = listeners.get(eventName);
            if (perEvent == null) return;
            perEvent.remove(listenerId);
            // Drops the inner map once it is empty, so an absent name is the only empty state emit
            // has to handle.
            if (perEvent.isEmpty()) listeners.remove(eventName);
        }
    }

    public void emit(String eventName, Object eventData) {
        if (eventName == null || eventName.isEmpty()) return;
        List<Listener> snapshot;
        synchronized (lock) {
            Map<String, Listener> perEvent = listeners.get(eventName);
            // Listeners are copied under the lock and called outside it, so a listener may call on
            // or off without deadlock; one removed mid-emit can still get this event.
            if (perEvent == null || perEvent.isEmpty()) snapshot = new ArrayList<>();
            else snapshot = new ArrayList<>(perEvent.values());
        }
        for (Listener l : snapshot) {
            // A throwing listener is skipped silently so the rest still receive the event.
            try { l.onEvent(eventData); } catch (Throwable ignored) {}
        }
    }

    public void offAll(String eventName) {
        if (eventName == null || eventName.isEmpty()) return;
        synchronized (lock) { listeners.remove(eventName); }
    }

    public void offAll() {
        synchronized (lock) { listeners.clear(); }
    }

    public static String buildLocationRequestEventName(String requestUuid, int pluginId) {
        // Example: ("AB-1", 7) gives "TSLocationRequest:ab-1:7", and a null id gives
        // "TSLocationRequest::7"; Locale.US keeps lowercasing independent of the device locale.
        String u = requestUuid == null ? "" : requestUuid;
        return "TSLocationRequest:" + u.toLowerCase(java.util.Locale.US) + ":" + pluginId;
    }
}
