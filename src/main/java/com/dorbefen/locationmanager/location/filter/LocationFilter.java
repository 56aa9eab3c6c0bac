/*
 * Decides, per sample, how much distance a Tracking, Geofence or Odometer stream should count,
 * from a LocationMetrics computed elsewhere. configure or applyConfig sets the thresholds, policy
 * and Kalman flags; evaluate then runs each sample through an accuracy gate, a burst cap, optional
 * Kalman smoothing of the delta, a policy step, an implied-speed cap and a zero floor, returning a
 * LocationFilterResult. Samples whose counted distance is positive add their squared accuracy to a
 * running sum. The synchronized methods share that sum and the lazily built KalmanFilter; reset
 * and onMotionChange clear Kalman state between runs.
 */
package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.config.state.LocationFilterState;

public final class LocationFilter {

    public enum Type {
        Tracking,
        Geofence,
        Odometer
    }

    public final Type type;
    public LocationFilterPolicy policy;
    public boolean useKalman;
    public KalmanProfile kalmanProfile;
    /**
     * Stays null until the first evaluate that uses smoothing, so reset and onMotionChange must
     * check for null.
     */
    public KalmanFilter kalman;
    public double accuracyThreshold;
    public double maxImpliedSpeed;
    public double maxBurstDistance;
    /**
     * Running sum of squared accuracies, each floored at 3 m; only reset or a non-positive seed
     * puts it back to 0.
     */
    public double accumulatedAccuracySquared;
    /**
     * Only configure reads this flag; calling applyConfig directly still re-applies settings.
     */
    public boolean configured;
    public boolean filterDebug;
    public boolean kalmanDebug;

    public LocationFilter(Type type) {
        this.type = type;
        this.policy = LocationFilterPolicy.Adjust;
        this.useKalman = false;
        this.kalmanProfile = KalmanProfile.Default;
        this.filterDebug = false;
        this.kalmanDebug = false;
        this.accumulatedAccuracySquared = 0.0;
    }

    /**
     * Applies the config once; later calls are ignored.
     */
    public void configure(TSConfig config) {
        // The flag is set before applying, so a second configure with a changed config has no
        // effect.
        if (configured) return;
        configured = true;
        applyConfig(config);
    }

    /**
     * Adds a sample's accuracy to accumulator
     */
    public synchronized void accumulateAccuracy(float accuracy) {
        // Accuracy floored at 3.0 m
        double a = Math.max(accuracy, 3.0);
        // Example: accuracy 1.5 is floored to 3 and adds 9; accuracy 10 adds 100.
        accumulatedAccuracySquared += a * a;
    }

    /**
     * Evaluates and returns [LocationFilterResult] per given [LocationMetrics]
     */
    public synchronized LocationFilterResult evaluate(LocationMetrics metrics) {
        // Reject samples worse than the accuracy threshold.
        if (accuracyThreshold > 0.0f && metrics.accuracyCurrent > accuracyThreshold) {
            // A threshold of 0 or less turns this gate off; a rejected sample skips the Kalman
            // filter and adds nothing to the accumulator.
            return LocationFilterResult.reject("low-accuracy", metrics);
        }

        // Odometer while stationary: report as stationary drift without applying any caps.
        if (type == Type.Odometer && metrics.isStationary) {
            // The stationary-drift path skips the burst cap, Kalman, policy and the later zero
            // floor, and returns effective as it is.
            double effective = metrics.effective;
            if (effective > 0.0) {
                double a = Math.max(metrics.accuracyCurrent, 3.0);
                accumulatedAccuracySquared += a * a;
            }
            return LocationFilterResult.adjusted(metrics.current, "stationary-drift", effective, metrics);
        }

        // Raw baseline
        double raw = (type == Type.Odometer) ? metrics.raw : metrics.effective;
        raw = raw < 0.0 ? 0.0 : raw;

        double burstCap = 0.0;
        if (metrics.impliedAnomaly) {
            // Example: accuracies 10 and 20 give a cap of 60; with maxBurstDistance 50 the cap
            // becomes 50, so a raw of 80 drops to 50.
            burstCap = Math.max(metrics.accuracyCurrent, metrics.accuracyPrev) * 3.0;
            if (maxBurstDistance > 0.0 && burstCap > maxBurstDistance) burstCap = maxBurstDistance;
            if (raw > burstCap) raw = burstCap;
        }

        // Kalman is skipped for the odometer when no distanceFilter is set and there's no implied anomaly.
        boolean skipKalman = (type == Type.Odometer)
                && metrics.distanceFilter <= 0.0
                && !metrics.impliedAnomaly;

        // Smooth the delta with the Kalman filter when enabled.
        if (useKalman && !skipKalman) {
            if (kalman == null) {
                // Built from the profile in force at first use; a later profile change through
                // applyConfig does not replace an existing filter, and kalmanDebug is applied only
                // here.
                kalman = new KalmanFilter(KalmanTuning.forProfile(kalmanProfile));
                kalman.setDebug(kalmanDebug);
            }
            double distanceFilter = metrics.distanceFilter;
            // Example: a distanceFilter of 3 becomes 5; 0 or negative passes through unchanged.
            if (distanceFilter > 0.0 && distanceFilter < 5.0) {
                distanceFilter = 5.0; // positive distanceFilter floored at 5m
            }
            // Q and R are set from this sample before process; the filter's estimate is the
            // smoothed delta, carried from sample to sample until a reset.
            kalman.configureForSpeed(metrics.speed, metrics.accuracyCurrent, distanceFilter);
            raw = kalman.process(raw, metrics.accuracyCurrent);
        }

        // Compared after smoothing and before any policy change to raw.
        boolean capExceeded = (raw > metrics.capCandidate);

        // Policy dispatch
        String reason = "ok";
        boolean adjusted = false;

        switch (policy) {
            // PassThrough never changes the delta; it only relabels an anomaly.
            case PassThrough: {
                if (metrics.impliedAnomaly) {
                    reason = "implied-speed";
                }
                break;
            }
            case Adjust: {
                // Example: with accCap 30 and kinCap 45, an anomalous raw of 60 is cut to 45;
                // without an anomaly the odometer delta is not capped here.
                if (type == Type.Odometer) {
                    if (metrics.impliedAnomaly) {
                        double cap = Math.max(metrics.accCap, metrics.kinCap);
                        if (raw > cap) {
                            raw = cap;
                            adjusted = true;
                            reason = "kinematic-cap";
                        }
                    }
                } else {
                    // A positive distanceFilter takes precedence over capCandidate as the cap for
                    // Tracking and Geofence.
                    if (metrics.distanceFilter > 0.0) {
                        if (raw > metrics.distanceFilter) {
                            raw = metrics.distanceFilter;
                            adjusted = true;
                            reason = "distance-filter-cap";
                        }
                    } else if (capExceeded) {
                        raw = metrics.capCandidate;
                        adjusted = true;
                        reason = "kinematic-cap";
                    }
                }
                break;
            }
            case Conservative: {
                // The outlier test uses metrics.raw, the delta before burst cap and smoothing.
                // Example: capCandidate 20 and raw 31 exceed 30 and reject as outlier-capped.
                boolean rejected = metrics.impliedAnomaly
                        || (metrics.raw > metrics.capCandidate * 1.5);
                if (rejected) {
                    return LocationFilterResult.reject(
                            metrics.impliedAnomaly ? "implied-speed" : "outlier-capped",
                            metrics
                    );
                }
                if (capExceeded) {
                    raw = metrics.capCandidate;
                    adjusted = true;
                    reason = (metrics.distanceFilter > 0.0) ? "distance-filter-cap" : "kinematic-cap";
                }
                break;
            }
        }

        // Cap by maximum implied speed
        if (metrics.dt > 0.0 && maxImpliedSpeed > 0.0) {
            // Runs after every policy. Example: dt 2 s, maxImpliedSpeed 50, raw 150 gives 75 m/s,
            // so raw becomes 100.
            double impliedSpeed = raw / metrics.dt;
            if (impliedSpeed > maxImpliedSpeed) {
                raw = (maxImpliedSpeed * metrics.dt);
                adjusted = true;
                reason = "implied-speed";
            }
        }

        // An implied anomaly that wasn't adjusted is reported as implied-speed
        if (metrics.impliedAnomaly && !adjusted) {
            // Replaces "ok" or a cap reason only when nothing was adjusted, so an unadjusted
            // anomaly still returns ACCEPTED with this reason.
            reason = "implied-speed";
        }

        // Keeps the Kalman output from yielding a negative distance.
        if (raw < 0.0) raw = 0.0;

        // Accumulate accuracy (with floor of 3.0m) when a distance is counted
        if (raw > 0.0) {
            // Only a positive counted distance adds to the accumulator, with the same 3 m floor as
            // accumulateAccuracy.
            double a = Math.max(metrics.accuracyCurrent, 3.0);
            accumulatedAccuracySquared += a * a;
        }

        return adjusted
                ? LocationFilterResult.adjusted(metrics.current, reason, raw, metrics)
                : LocationFilterResult.accept(metrics.current, reason, raw, metrics);
    }

    /**
     * Resets the Kalman filter and the accumulator
     */
    public synchronized void reset() {
        if (kalman != null) {
            // Sets the Kalman estimate to 0 and clears its diagnostics; its covariance and noise
            // values stay as they were.
            kalman.reset(0.0, true);
        }
        accumulatedAccuracySquared = 0.0;
    }

    public synchronized double getAccumulatedAccuracySquared() {
        return accumulatedAccuracySquared;
    }

    /**
     * Resets the Kalman estimate when motion stops.
     */
    public void onMotionChange(boolean isMoving) {
        if (!isMoving && kalman != null) {
            // Unlike reset, this keeps the Kalman diagnostics and the accuracy accumulator.
            kalman.reset(0.0, false);
        }
    }

    public void onResumeFromStationary(Location previous,
                                       Location current,
                                       double distance) {
    }

    /**
     * Seeds the accumulator; non-positive values reset it to 0.
     *
     * @param value Seed value
     */
    public synchronized void seedAccumulatedAccuracySquared(double value) {
        // Example: a seed of -4 or 0 stores 0; 25 stores 25.
        this.accumulatedAccuracySquared = value > 0 ? value : 0.0;
    }

    /**
     * Odometer always uses the Adjust policy with its own threshold and Kalman flag; the burst,
     * speed, profile and debug settings apply to every type.
     */
    public final void applyConfig(TSConfig config) {
        LocationFilterState lf = config.geo().filter;

        if (type == Type.Odometer) {
            accuracyThreshold = lf.odometerAccuracyThreshold;
            policy = LocationFilterPolicy.Adjust;
            useKalman = lf.odometerUseKalmanFilter;
        } else {
            // Tracking and Geofence both use trackingAccuracyThreshold
            accuracyThreshold = lf.trackingAccuracyThreshold;
            // An unknown policy id resolves to Conservative.
            policy = LocationFilterPolicy.fromId(lf.policy);
            useKalman = lf.useKalman;
        }

        maxBurstDistance = lf.maxBurstDistance;
        maxImpliedSpeed = lf.maxImpliedSpeed;
        kalmanProfile = KalmanProfile.fromId(lf.kalmanProfile);
        filterDebug = lf.filterDebug;
        kalmanDebug = lf.kalmanDebug;
    }
}
