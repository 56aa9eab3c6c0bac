/*
 * Mutable holder of per-sample values read by LocationFilter.evaluate, mainly the accuracies, dt,
 * speed, the raw and effective deltas, the caps, distanceFilter, impliedAnomaly and isStationary.
 */
package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

public final class LocationMetrics {
    public Location current;
    public Location previous;
    public double dt;
    public double speed;
    public double raw;
    public double accCap;
    public double kinCap;
    public double distanceFilter;
    /**
     * Cap for non-odometer Adjust when distanceFilter is off, and the base for Conservative's 1.5
     * times outlier test.
     */
    public double capCandidate;
    public double effective;
    public double impliedSpeed;
    public boolean impliedAnomaly;
    public float accuracyCurrent;
    public float accuracyPrev;
    public double speedStability;
    public double headingQuality;
    public double bearingStability;
    public double burstCap;
    public double course;
    public double bearing;
    public double deltaHeading;
    public double headingChangeRate;
    public double jerk;
    public double stationaryConfidence;
    public double rollingAverage;
    public boolean isOscillating;
    public boolean isStationary;

    /**
     * Every field starts at null, zero or false; a dt of 0 turns off the implied-speed cap in
     * evaluate.
     */
    public LocationMetrics() {}
}
