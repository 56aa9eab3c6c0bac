package com.dorbefen.locationmanager.config.util;

/**
 * Translates desiredAccuracy between CoreLocation-style metres (-2, -1, 0, 10, 100, 1000, 3000)
 * and Android priorities (100 high, 102 balanced, 104 low power, 105 passive).
 * An Android priority is left as it is by {@link #toAndroid}, so 100 reads as high accuracy.
 */
public final class AccuracyTranslator {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private AccuracyTranslator() {}

    /** CoreLocation metres (or an Android priority) → Android priority. */
    public static int toAndroid(int accuracy) {
        // Priorities are checked first, so 100, 102, 104 and 105 pass through unchanged even when
        // they were meant as metres.
        if (isAndroidPriority(accuracy)) return accuracy;
        // -2, -1 and 0 all map to high accuracy.
        if (accuracy <= 0) return PRIORITY_HIGH_ACCURACY;
        // Example: 10 and 100 give balanced (102), 1000 gives low power (104), and 3000 or more
        // gives passive (105).
        if (accuracy < 1000) return PRIORITY_BALANCED_POWER_ACCURACY;
        if (accuracy < 3000) return PRIORITY_LOW_POWER;
        return PRIORITY_NO_POWER;
    }

    /** Android priority → CoreLocation metres; other values are taken as metres already. */
    public static int toCL(int accuracy) {
        switch (accuracy) {
            // Only these four values are changed, so toCL(100) is -1 even when the 100 came in as
            // metres.
            case PRIORITY_HIGH_ACCURACY: return -1;
            case PRIORITY_BALANCED_POWER_ACCURACY: return 10;
            case PRIORITY_LOW_POWER: return 1000;
            case PRIORITY_NO_POWER: return 3000;
            default: return accuracy;
        }
    }

    /** The Android priority of a configured accuracy, read as metres when {@code useCL} is set. */
    public static int translateIfNeeded(int accuracy, boolean useCL) {
        // Without useCL the value passes through unchecked, whether or not it is a priority.
        return useCL ? toAndroid(accuracy) : accuracy;
    }

    private static boolean isAndroidPriority(int v) {
        return v == PRIORITY_HIGH_ACCURACY || v == PRIORITY_BALANCED_POWER_ACCURACY
                || v == PRIORITY_LOW_POWER || v == PRIORITY_NO_POWER;
    }
}
