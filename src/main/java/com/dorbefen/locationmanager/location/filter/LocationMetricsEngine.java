package com.dorbefen.locationmanager.location.filter;

import android.location.Location;
import android.util.Log;

import com.dorbefen.locationmanager.config.state.LocationFilterState;

/**
 * Computes per‑update geometric + temporal metrics for a candidate location update, including:
 *  - Raw and accuracy‑adjusted-effective distance
 *  - Delta time (robust against vendor timestamp quirks)
 *  - Implied vs reported speeds + jerk (Δv/Δt)
 *  - Accuracy contributions
 *  - Rolling average of previous effective distances
 *  - Speed/bearing stability metrics (rolling-window variance based)
 *  - Absolute motionless (stationary) detection
 *  - Defensive caps (burst / implied speed) to help downstream filter logic
 *
 * This engine is *stateful* (maintains a rolling window buffer + last location + last computed bearing).
 *
 * Usage:
 *   LocationMetricsEngine engine = new LocationMetricsEngine(state);
 *   LocationMetrics m = engine.computeFor(current, previous, distanceFilterMeters);
 */
public final class LocationMetricsEngine {

    public static final String LOG_TAG = "LocationMetrics";

    // Defensive floor against pathological timestamps.
    public static final double MIN_DT_SECONDS = 0.001; // 1 millisecond

    // Configuration
    public double maxImpliedSpeed;       // m/s
    public double maxBurstDistance;      // meters
    public double burstWindow;           // seconds
    public int    rollingWindow;         // window size
    public boolean filterDebug;

    // Track last processed location within engine (used if previous arg is null)
    public Location lastLocation;

    // ---------------------------
    // Rolling window ring buffers (last N samples)
    // ---------------------------
    public final double[] ringEffective = new double[20];
    public final double[] ringSpeed     = new double[20];
    public final double[] ringBearing   = new double[20]; // stored in degrees [0, 360)
    /**
     * Always in [0, rollingWindow).
     */
    public int ringHead;                 // next write index
    public int ringCount;                // number of valid entries (<= rollingWindow)
    public double ringEffectiveSum;
    public double ringSpeedSum;

    // Bearing state
    public boolean hasLastBearing;
    public double lastBearingDeg;        // degrees [0, 360)

    /** Construct with values from state. */
    public LocationMetricsEngine(LocationFilterState state) {
        applyConfig(state);
        this.ringHead = 0;
        this.ringCount = 0;
        this.ringEffectiveSum = 0.0;
        this.ringSpeedSum = 0.0;

        this.hasLastBearing = false;
        // hasLastBearing guards reads; NaN marks the value as unset.
        this.lastBearingDeg = Double.NaN;
    }

    /**
     * Update configuration (values are clamped to sane ranges). Safe to call between updates.
     */
    public void applyConfig(LocationFilterState state) {
        // Bounded by the 20-slot arrays above and by the 3-sample minimum that evaluateStationary
        // needs.
        final int newWindow = Math.max(3, Math.min(state.rollingWindow, 20));
        final int oldWindow = this.rollingWindow;
        final boolean windowChanged = (newWindow != oldWindow);
        this.maxImpliedSpeed = clamp(state.maxImpliedSpeed, 1.0, 200.0);
        this.maxBurstDistance = clamp(state.maxBurstDistance, 5.0, 2000.0);
        this.burstWindow = clamp(state.burstWindow, 0.2, 120.0);
        this.rollingWindow = newWindow;
        this.filterDebug = state.filterDebug;

        // Rebuild sums if window changed (prevents incorrect averages after reconfig)
        // (the newest samples, oldest first, are laid out again from slot 0 of the new window)
        if (windowChanged) {
            // Shrinking the count first makes the start index skip the oldest samples, so only the
            // newest newWindow survive. Example: oldWindow 10, count 10, head 4, newWindow 5 reads
            // slots 9, 0, 1, 2, 3.
            if (this.ringCount > newWindow) this.ringCount = newWindow;
            // Temporary copies are needed because source and destination are the same arrays;
            // copying in place could overwrite slots not yet read.
            double[] effective = new double[this.ringCount], speed = new double[this.ringCount], bearing = new double[this.ringCount];

            // Index of the oldest retained sample: (head - count) wrapped into [0, oldWindow),
            // with the double modulo because Java's % keeps a negative sign. Example: oldWindow
            // 10, head 2, count 5 gives -3 % 10 = -3, then 7, so slots 7, 8, 9, 0, 1 are read. On
            // the constructor's call oldWindow is 0 and ringCount is 0, so the loop never reaches
            // the % oldWindow step.
            int idx = (oldWindow > 0) ? ((this.ringHead - this.ringCount) % oldWindow + oldWindow) % oldWindow : 0;
            double sumE = 0.0;
            double sumS = 0.0;
            for (int i = 0; i < this.ringCount; i++) {
                effective[i] = ringEffective[idx];
                speed[i] = ringSpeed[idx];
                bearing[i] = ringBearing[idx];
                sumE += ringEffective[idx];
                sumS += ringSpeed[idx];
                idx = (idx + 1) % oldWindow;
            }
            System.arraycopy(effective, 0, ringEffective, 0, this.ringCount);
            System.arraycopy(speed, 0, ringSpeed, 0, this.ringCount);
            System.arraycopy(bearing, 0, ringBearing, 0, this.ringCount);
            // When the ring is refilled to capacity, head wraps to 0, so the next write replaces
            // the oldest sample, which is now in slot 0.
            this.ringHead = this.ringCount % newWindow;
            this.ringEffectiveSum = sumE;
            this.ringSpeedSum = sumS;
        }
    }

    /**
     * Initialize metrics for the first location (no previous sample available).
     */
    public final void initMetrics(LocationMetrics m, Location current) {
        m.raw = 0;
        m.effective = 0;
        m.dt = 0;
        m.impliedSpeed = 0;
        m.accuracyCurrent = current.getAccuracy();
        m.accuracyPrev = 0;
        m.speed = current.hasSpeed() ? current.getSpeed() : 0;
        m.rollingAverage = 0;     // no history
        m.impliedAnomaly = false;

        // Heading/stability are unknown on the first update.
        m.bearing = Double.NaN;
        m.course = current.hasBearing() ? current.getBearing() : Double.NaN;
        m.deltaHeading = 0.0;
        m.headingChangeRate = 0.0;
        m.headingQuality = 0.0;
        m.jerk = 0.0;
        m.bearingStability = 0.0;
        m.speedStability = 0.0;
    }

    /**
     * Compute metrics for a candidate update.
     *
     * @param current                The freshly received location (non-null)
     * @param previous               Previous location (may be null; if null we fall back to internal lastLocation)
     * @param filterDistanceMeters   Configured base distance filter (used for sanity floors / logging)
     * @return populated LocationMetrics instance
     *
     * Note: This method is NOT thread-safe. Ensure calls are serialized.
     */
    public LocationMetrics computeFor(Location current, Location previous, double filterDistanceMeters) {
        // A new instance per call, so callers may keep earlier results.
        LocationMetrics m = new LocationMetrics();

        // Defensive normalization.
        m.distanceFilter = (filterDistanceMeters > 0) ? filterDistanceMeters : 0.0;

        // Rejected fixes leave lastLocation unchanged and return metrics with only distanceFilter
        // set.
        if (current == null || !current.hasAccuracy() || current.getAccuracy() < 0.0f) {
            return m;
        }

        if (previous == null) {
            previous = this.lastLocation;
        }

        // Updated before any early return below, so the first sample after a reset becomes the
        // next reference even though it only gets initial metrics.
        this.lastLocation = current;

        // Store references for convenience (even if null)
        m.current = current;
        m.previous = previous;

        double dtSeconds = 0.0;
        if (previous != null) {
            dtSeconds = elapsedSeconds(current, previous);
        }

        // Negative dt (the realtime path does not clamp) and dt under 1 ms both become 0. This
        // zeroes implied speed, jerk, kinCap and heading rate, and still counts as inside the
        // burst window.
        if (dtSeconds < MIN_DT_SECONDS && previous != null) {
            Log.w(LOG_TAG, "[Metrics] Clock skew detected or tiny dt");
            dtSeconds = 0.0;
        }

        // -------------------------------------------------------------------------
        // Initialization path (no previous sample)
        // -------------------------------------------------------------------------
        if (previous == null) {
            // The first sample is not pushed into the ring and has no bearing stored, and
            // stationary evaluation is skipped.
            initMetrics(m, current);
            return m;
        }

        // -------------------------------------------------------------------------
        // Raw displacement as measured by the platform
        // -------------------------------------------------------------------------
        final double rawDistance = current.distanceTo(previous);

        // Zero displacement leaves the ring, the stored bearing and stationary status untouched.
        if (rawDistance <= 0.0) {
            fillZeroDistanceMetrics(m, current, previous, dtSeconds);
            return m;
        }

        final double impliedSpeed = (dtSeconds > 0.0) ? (rawDistance / dtSeconds) : 0.0;

        // Speeds + jerk (Δv/Δt)
        final double prevSpeed = previous.hasSpeed() ? previous.getSpeed() : 0.0;
        final double currentSpeed = current.hasSpeed()
                ? current.getSpeed()
                : ((dtSeconds > 0.0) ? (rawDistance / dtSeconds) : 0.0);

        final double jerk = (dtSeconds > 0.0) ? ((currentSpeed - prevSpeed) / dtSeconds) : 0.0;

        // Accuracy contributions
        final double currentAcc = Math.max(current.getAccuracy(), 0.0f);
        // A previous fix without accuracy contributes 0 to the combined margin.
        final double prevAcc = Math.max(previous.hasAccuracy() ? previous.getAccuracy() : 0.0f, 0.0f);

        // Effective distance = raw - combined accuracy margin
        final double combinedAccuracy = Math.sqrt(prevAcc * prevAcc + currentAcc * currentAcc);
        double effective = rawDistance - combinedAccuracy;
        if (effective < 0) {
            effective = 0;
        }

        // Bearing
        final double bearing = bearingBetween(previous, current);
        final double course = current.hasBearing() ? current.getBearing() : Double.NaN;

        // Heading dynamics
        double deltaHeading = 0.0;
        double headingChangeRate = 0.0;
        // lastBearingDeg comes from the previous successful call, not necessarily from the same
        // previous location. A zero dt still stores the new bearing below.
        if (hasLastBearing && dtSeconds > 0.0) {
            deltaHeading = angleDelta(bearing, lastBearingDeg);
            headingChangeRate = Math.abs(deltaHeading) / dtSeconds; // deg/s
        }
        lastBearingDeg = bearing;
        hasLastBearing = true;

        // Example: effective 7, combined 5 gives 0.58. With zero combined accuracy the denominator
        // adds 1 m, so effective 4 gives 0.8.
        final double headingQuality = clamp(effective / (effective + ((combinedAccuracy > 0.0) ? combinedAccuracy : 1.0)), 0.0, 1.0);

        // Burst + implied anomalies
        final boolean isBurst = rawDistance > maxBurstDistance && dtSeconds <= burstWindow;
        final boolean implausibleSpeed = impliedSpeed > maxImpliedSpeed;
        final boolean impliedAnomaly = isBurst || implausibleSpeed;

        // Rolling average of previous effective distances (ring is updated after this)
        final double avgEffective = (ringCount > 0) ? (ringEffectiveSum / ringCount)
                : ((m.distanceFilter > 0) ? m.distanceFilter : 5.0);

        // Defensive caps
        final double accCap = 3.0 * Math.max(currentAcc, prevAcc);
        final double kinCap = 2.0 * Math.max(prevSpeed, currentSpeed) * dtSeconds;
        final double rollingCap = 3.0 * avgEffective;

        // With a positive distance filter, accCap and kinCap play no part. Example: filter 10,
        // average 2 gives max(6, 30) = 30.
        double capCandidate = (m.distanceFilter > 0.0)
                ? Math.max(rollingCap, 3.0 * m.distanceFilter)
                : Math.max(5.0, Math.max(rollingCap, Math.max(accCap, kinCap)));

        pushSample(effective, currentSpeed, bearing);
        final double speedStability = computeSpeedStability();
        final double bearingStability = computeBearingStability();

        // Populate all fields
        m.raw = rawDistance;
        m.effective = effective;
        m.dt = dtSeconds;
        m.speed = currentSpeed;
        m.impliedSpeed = impliedSpeed;

        m.accuracyCurrent = (float) currentAcc;
        m.accuracyPrev = (float) prevAcc;

        m.impliedAnomaly = impliedAnomaly;
        // Read after pushSample, so this includes the current effective distance and can differ
        // from the avgEffective used for rollingCap.
        m.rollingAverage = (ringCount > 0) ? (ringEffectiveSum / ringCount) : 0.0;

        // Caps for downstream filter logic
        m.accCap = accCap;
        m.kinCap = kinCap;
        m.burstCap = maxBurstDistance;
        m.capCandidate = capCandidate;

        // Bearing + heading dynamics
        m.bearing = bearing;
        m.course = course;
        m.deltaHeading = deltaHeading;
        m.headingChangeRate = headingChangeRate;
        m.headingQuality = headingQuality;

        // Jerk
        m.jerk = jerk;

        // Stability stats
        m.speedStability = speedStability;
        m.bearingStability = bearingStability;

        // Stationary detection (reads ring count + the stats populated above)
        evaluateStationary(m, current);

        if (filterDebug) {
            Log.d(LOG_TAG, String.format(
                    "[Metrics] raw=%.1f eff=%.1f dt=%.2f v=%.2f v_imp=%.2f acc=(%.1f/%.1f) avg=%.1f cap≈%.1f " +
                    "anomaly=%s brng=%.1f Δψ=%.1f hq=%.2f jerk=%.3f speedStab=%.3f bearingStab=%.3f stationary=%s conf=%.2f osc=%s",
                    rawDistance, effective, dtSeconds, currentSpeed, m.impliedSpeed, currentAcc, prevAcc,
                    m.rollingAverage, capCandidate, impliedAnomaly ? "YES" : "NO",
                    bearing, deltaHeading, headingQuality, jerk,
                    m.speedStability, m.bearingStability,
                    m.isStationary ? "YES" : "NO", m.stationaryConfidence,
                    m.isOscillating ? "YES" : "NO"
            ));
        }

        return m;
    }

    /**
     * Evaluate absolute-motionless (stationary) status.
     *
     * Stores results on the provided metrics instance:
     *  - m.isStationary
     *  - m.stationaryConfidence
     *  - m.isOscillating
     */
    public final void evaluateStationary(LocationMetrics m, Location current) {
        // Defaults
        m.isStationary = false;
        m.stationaryConfidence = 0.0;
        m.isOscillating = false;

        // Need enough window to trust stability stats
        final int n = ringCount;
        // ringCount already includes the current sample, so after a reset or flush the first two
        // stored samples are never stationary.
        if (n < 3) return;

        // "not moving meaningfully" signal
        final boolean tinyDisplacement = (m.effective <= 1.0);
        if (!tinyDisplacement) return;

        // Speed smallness (reported GPS speed only; -1 when unavailable)
        double speedForTest = -1.0;
        if (current.hasSpeed()) speedForTest = current.getSpeed();

        // Only reported speed counts. Without it the other terms add up to at most 0.60, and
        // isOscillating needs lowSpeed, so stationary status in practice depends on reported
        // speed.
        final boolean lowSpeed = (speedForTest >= 0.0 && speedForTest < 1.0);

        // Stability contributions (0.. ~1)
        final boolean speedStable = (m.speedStability > 0.7);
        final boolean bearingNoisy = (m.bearingStability < 0.3);
        final boolean rawTiny = (m.raw < (1.5 * m.accuracyCurrent));
        final boolean jerkTiny = (Math.abs(m.jerk) < 0.5);

        m.isOscillating = bearingNoisy && rawTiny && lowSpeed;

        // Confidence model (cheap + interpretable)
        double conf = 0.0;
        // Example: speed 0.3, speedStability 0.9, rawTiny and jerkTiny gives 0.40 + 0.18 + 0.15 +
        // 0.10 = 0.83, which counts as stationary.
        if (lowSpeed) conf += (speedForTest < 0.5) ? 0.40 : 0.30;
        if (speedStable) conf += 0.20 * clamp(m.speedStability, 0.0, 1.0);
        if (bearingNoisy) conf += 0.15 * clamp(1.0 - m.bearingStability, 0.0, 1.0);
        if (rawTiny) conf += 0.15;
        if (jerkTiny) conf += 0.10;

        conf = clamp(conf, 0.0, 1.0);

        m.stationaryConfidence = conf;
        m.isStationary = (conf > 0.60);

        // Oscillation never upgrades to moving; if oscillating and confident, treat as stationary.
        if (m.isOscillating && conf > 0.50) {
            m.isStationary = true;
        }
    }

    // ---------------------------
    // Rolling window support
    // ---------------------------

    public final void pushSample(double effectiveMeters, double speedMps, double bearingDeg) {
        // If full: subtract current value being overwritten
        if (ringCount == rollingWindow) {
            ringEffectiveSum -= ringEffective[ringHead];
            ringSpeedSum -= ringSpeed[ringHead];
        } else {
            ringCount++;
        }

        ringEffective[ringHead] = effectiveMeters;
        ringSpeed[ringHead] = speedMps;
        ringBearing[ringHead] = bearingDeg;

        ringEffectiveSum += effectiveMeters;
        ringSpeedSum += speedMps;

        // Wraps at rollingWindow, not at the array length, so slots past the window are never
        // written.
        ringHead = (ringHead + 1) % rollingWindow;
    }

    /**
     * Speed stability in [0..1] where:
     *  - 1.0 = perfectly stable
     *  - 0.0 = highly variable
     */
    public final double computeSpeedStability() {
        if (ringCount <= 0) return 0.0;

        final double mean = ringSpeedSum / ringCount;
        double variance = 0.0;

        for (int i = 0; i < ringCount; i++) {
            // Walks newest to oldest over the valid entries only, so stale slots beyond ringCount
            // are never read.
            int idx = ringHead - 1 - i;
            if (idx < 0) idx += rollingWindow;
            double dv = ringSpeed[idx] - mean;
            variance += dv * dv;
        }
        variance /= ringCount;
        if (Double.isNaN(variance)) variance = 0.0;

        // Variance is in (m/s)². Example: speeds 1, 2, 3 give variance 0.667 and stability 0.6.
        return 1.0 / (1.0 + variance);
    }

    /**
     * Bearing stability in [0..1]:
     *  R = |mean(unit vectors)|; if R is ~0 the result is 0.0
     *  otherwise stability = 1 / (1 + variance of angles around the circular mean)
     */
    public final double computeBearingStability() {
        if (ringCount <= 0) return 0.0;

        double sumSin = 0.0;
        double sumCos = 0.0;

        for (int i = 0; i < ringCount; i++) {
            int idx = ringHead - 1 - i;
            if (idx < 0) idx += rollingWindow;
            double rad = Math.toRadians(ringBearing[idx]);
            sumSin += Math.sin(rad);
            sumCos += Math.cos(rad);
        }

        double meanSin = sumSin / ringCount;
        double meanCos = sumCos / ringCount;
        double R = Math.hypot(meanSin, meanCos); // [0..1]

        // Bearings that cancel out, such as 0 and 180, leave no defined mean angle.
        if (R <= 1e-9) return 0.0;

        final double meanAngleRad = Math.atan2(meanSin, meanCos);

        double varAngle = 0.0;
        for (int i = 0; i < ringCount; i++) {
            int idx = ringHead - 1 - i;
            if (idx < 0) idx += rollingWindow;

            final double angleRad = Math.toRadians(ringBearing[idx]);
            double d = angleRad - meanAngleRad;

            // wrap to (-pi, pi]
            if (d > Math.PI) d -= 2.0 * Math.PI;
            if (d < -Math.PI) d += 2.0 * Math.PI;

            varAngle += d * d;
        }
        varAngle /= ringCount;
        if (Double.isNaN(varAngle)) varAngle = 0.0;

        // Variance is in radians², so 1 rad² gives 0.5.
        return 1.0 / (1.0 + varAngle);
    }

    /**
     * Fallback metrics when raw displacement is zero.
     * Explicitly sets effective=0 for consistent filter logic.
     */
    public final void fillZeroDistanceMetrics(LocationMetrics m, Location current, Location previous, double dt) {
        m.raw = 0.0;
        m.effective = 0.0;
        m.dt = dt;
        m.impliedSpeed = 0.0;
        m.accuracyCurrent = current.getAccuracy();
        m.accuracyPrev = previous.hasAccuracy() ? previous.getAccuracy() : 0.0f;
        m.speed = current.hasSpeed() ? current.getSpeed() : 0.0;

        // Heading/jerk unknown in this branch
        m.bearing = Double.NaN;
        m.course = current.hasBearing() ? current.getBearing() : Double.NaN;
        m.deltaHeading = 0.0;
        m.headingChangeRate = 0.0;
        m.headingQuality = 0.0;

        m.jerk = 0.0;
        m.bearingStability = 0.0;
        m.speedStability = 0.0;
    }

    // ---------------------------
    // Time / angle helpers
    // ---------------------------

    public static double elapsedSeconds(Location a, Location b) {
        if (a == null || b == null) return 0.0;

        long na = a.getElapsedRealtimeNanos();
        long nb = b.getElapsedRealtimeNanos();

        // A zero realtime stamp is treated as missing. This path can return a negative dt; the
        // wall-clock fallback clamps at 0.
        if (na != 0L && nb != 0L) {
            return (na - nb) / 1_000_000_000.0;
        }

        // Best-effort fallback (wall clock jumps are possible)
        long msA = a.getTime();
        long msB = b.getTime();
        return Math.max(0.0, (msA - msB) / 1000.0);
    }

    public static double normalizeDegrees(double deg) {
        double v = deg % 360.0;
        // Example: -30 % 360 stays -30 in Java and becomes 330.
        return (v < 0) ? (v + 360.0) : v;
    }

    /**
     * Smallest signed difference (deg) between a and b.
     * Returns value in range [-180, 180].
     */
    public static double angleDelta(double a, double b) {
        // Example: a=10, b=350 gives -340, wrapped to +20.
        double d = (normalizeDegrees(a) - normalizeDegrees(b));
        if (d > 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /**
     * Compute the bearing (degrees) from prev -> current.
     * Returns a value in [0,360).
     */
    public static double bearingBetween(Location prev, Location current) {
        double lat1 = Math.toRadians(prev.getLatitude());
        double lon1 = Math.toRadians(prev.getLongitude());
        double lat2 = Math.toRadians(current.getLatitude());
        double lon2 = Math.toRadians(current.getLongitude());
        double dLon = lon2 - lon1;

        // Initial great-circle bearing. atan2 yields (-180, 180], which is normalized to [0, 360).
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

        double theta = Math.atan2(y, x);
        double deg = Math.toDegrees(theta);
        return normalizeDegrees(deg);
    }

    // ---------------------------
    // Utility
    // ---------------------------

    public static double clamp(double v, double min, double max) {
        return (v < min) ? min : (v > max) ? max : v;
    }

    public double getMaxImpliedSpeed() { return maxImpliedSpeed; }

    public double getMaxBurstDistance() { return maxBurstDistance; }

    public double getBurstWindow() { return burstWindow; }

    public int getRollingWindow() { return rollingWindow; }

    public boolean isFilterDebug() { return filterDebug; }

    /**
     * Reset internal state (rolling buffer counters + last location + bearing).
     */
    public void reset() {
        // Ring slots keep old values, but with ringCount 0 they are never read before being
        // overwritten.
        this.lastLocation = null;
        this.ringHead = 0;
        this.ringCount = 0;
        this.ringEffectiveSum = 0.0;
        this.ringSpeedSum = 0.0;
        this.hasLastBearing = false;
        this.lastBearingDeg = Double.NaN;
    }

    public void onMotionChange(boolean isMoving) {
        // Unlike reset(), lastLocation is kept, so the next update still measures displacement
        // from it.
        if (!isMoving) {
            // coming to rest: flush buffers
            ringHead = 0;
            ringCount = 0;
            ringEffectiveSum = 0;
            ringSpeedSum = 0;
            for (int i = 0; i < ringEffective.length; i++) {
                ringEffective[i] = 0.0;
                ringSpeed[i] = 0.0;
                ringBearing[i] = 0.0;
            }
            hasLastBearing = false;
            lastBearingDeg = Double.NaN;
        }

    }

    @Override
    public String toString() {
        return "LocationMetricsEngine{" +
                "maxImpliedSpeed=" + maxImpliedSpeed +
                ", maxBurstDistance=" + maxBurstDistance +
                ", burstWindow=" + burstWindow +
                ", rollingWindow=" + rollingWindow +
                ", filterDebug=" + filterDebug +
                ", rbCount=" + ringCount +
                ", rbHead=" + ringHead +
                ", rbSum=" + ringEffectiveSum +
                ", lastBearingValid=" + hasLastBearing +
                ", lastBearingDeg=" + lastBearingDeg +
                '}';
    }
}
