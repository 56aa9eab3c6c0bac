package com.dorbefen.locationmanager.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Where {@link LicenseManager} reads the licence token, and where it records its verdict. */
public final class LicenseEnvironment {
    /** The app manifest's {@code <meta-data>} name that holds the licence token. */
    public static final String META_DATA_KEY = "com.dorbefen.locationmanager.license";
    public static final String PLATFORM = "android";

    /**
     * volatile so a verdict set on one thread is seen on all. It stays false until set.
     */
    private static volatile boolean licensed = false;

    private LicenseEnvironment() {}

    /** The token from the app manifest's meta-data, or null. */
    public static String loadToken(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String token = (meta != null) ? meta.getString(META_DATA_KEY) : null;
            // Surrounding whitespace from the manifest value is dropped.
            return (token != null) ? token.trim() : null;
        } catch (PackageManager.NameNotFoundException e) {
            // The package itself not being found is treated like having no meta-data.
            return null;
        }
    }

    public static String getPlatform() {
        // Read on every call; a non-null platformOverride wins over PLATFORM.
        String override = LicenseManager.platformOverride;
        return (override != null) ? override : PLATFORM;
    }

    public static void setLicensed(boolean value) { licensed = value; }

    public static boolean isLicensed() { return licensed; }
}
