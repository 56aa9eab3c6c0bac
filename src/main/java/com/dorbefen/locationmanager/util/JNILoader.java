/*
 * Loads the tslocationmanager native library at most once per process, skipping it under a JVM
 * unit-test runtime, and records whether it loaded and why it failed. ensureLoaded is the only
 * path that changes the three flags and loadError. The isLoaded and getLoadError getters just read
 * them, so callers should invoke ensureLoaded before relying on either. Load failures are logged
 * once and never rethrown.
 */
package com.dorbefen.locationmanager.util;

import android.os.Build;
import android.os.SystemClock;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.concurrent.atomic.AtomicBoolean;

public final class JNILoader {
    public static final String LIBRARY_NAME = "tslocationmanager";
    
    /**
     * Set before the test check, so one call to ensureLoaded ends all future attempts, even when
     * it loads nothing or the load fails.
     */
    public static final AtomicBoolean loadAttempted = new AtomicBoolean(false);
    public static final AtomicBoolean loaded = new AtomicBoolean(false);
    public static final AtomicBoolean errorLogged = new AtomicBoolean(false);
    
    /**
     * Holds only an UnsatisfiedLinkError; any other Throwable from loading leaves this null while
     * loaded stays false.
     */
    public static volatile UnsatisfiedLinkError loadError = null;
    
    private JNILoader() {}
    
    public static boolean isTestEnvironment() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("TS_SKIP_NATIVE")) {
            return true;
        }
        
        try {
            if ("robolectric".equals(android.os.Build.FINGERPRINT)) {
                return true;
            }
            
            if (isClassAvailable("org.robolectric.Robolectric") || isClassAvailable("org.robolectric.RuntimeEnvironment")) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        
        return false;
    }
    
    public static void ensureLoaded() {
        // Lock-free fast path once loading has succeeded; the locked check below handles first
        // callers that race each other.
        if (loaded.get()) {
            return;
        }
        
        synchronized (JNILoader.class) {
            if (loaded.get() || loadAttempted.get()) {
                return;
            }
            
            loadAttempted.set(true);
            
            if (isTestEnvironment()) {
                return;
            }
            
            long t0 = SystemClock.elapsedRealtime();
            try {
                System.loadLibrary(LIBRARY_NAME);
                long ms = SystemClock.elapsedRealtime() - t0;
                TSLog.logger.info("\u23f1\ufe0f [JNILoader loadLibrary] " + LIBRARY_NAME + " " + ms + "ms");
                loaded.set(true);
            } catch (UnsatisfiedLinkError e) {
                loadError = e;
                if (errorLogged.compareAndSet(false, true)) {
                    TSLog.logger.warn(TSLog.warn(
                        "Failed to load native library '" + LIBRARY_NAME +
                        "' (JNI features unavailable in this runtime): " + e.getMessage()));
                }
            } catch (Throwable e) {
                if (errorLogged.compareAndSet(false, true)) {
                    TSLog.logger.warn(TSLog.warn(
                        "Unexpected error loading native library '" + LIBRARY_NAME +
                        "' (JNI features unavailable): " + e.getMessage()));
                }
            }
        }
    }
    
    public static UnsatisfiedLinkError getLoadError() {
        return loadError;
    }
    
    public static boolean isLoaded() {
        return loaded.get();
    }
    
    public static boolean isClassAvailable(String className) {
        try {
            // Passing false looks the class up without running its static initializers; any
            // failure, linkage errors included, counts as absent.
            Class.forName(className, false, JNILoader.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
