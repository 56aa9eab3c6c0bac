/*
 * Holds the integer codes 0 through 12 for kinds of location events, and the private constructor
 * keeps the class a constants holder only.
 */
package com.dorbefen.locationmanager.location;

/**
 * Numeric location-type identifiers.
 */
public final class TSLocationType {
    private TSLocationType() {}

    /**
     * The codes are consecutive and distinct, so a new type needs a number that is not already
     * listed here.
     */
    public static final int MOTIONCHANGE      = 0;
    public static final int TRACKING          = 1;
    public static final int CURRENT           = 2;
    public static final int SAMPLE            = 3;
    public static final int WATCH             = 4;
    public static final int GEOFENCE          = 5;
    public static final int POLYGON           = 6;
    public static final int HEARTBEAT         = 7;
    public static final int MOTIONSTATE       = 8;
    public static final int ODOMETER          = 9;
    public static final int STREAM            = 10;
    public static final int PROVIDERCHANGE    = 11;
    public static final int GEOFENCE_TRIGGER  = 12;
}
