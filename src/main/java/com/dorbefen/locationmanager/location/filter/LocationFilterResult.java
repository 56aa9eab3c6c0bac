/*
 * Immutable record of one evaluate outcome: the decision, a reason string, the location to use and
 * the chosen distance, alongside values copied from the LocationMetrics it came from. The three
 * factories differ only in the decision and in whether a location and delta are set; each copies
 * the raw and effective deltas, anomaly flag and both accuracies from metrics, so callers can
 * compare the chosen delta with the inputs. toString prints every field except the location.
 */
package com.dorbefen.locationmanager.location.filter;

import android.location.Location;

/**
 * Outcome of {@link LocationFilter#evaluate}.
 */
public final class LocationFilterResult {

    public enum Decision {
        ACCEPTED,
        ADJUSTED,
        REJECTED
    }

    public final Decision decision;
    public final String reason;
    /**
     * LocationFilter passes metrics.current here for accepted and adjusted results; reject stores
     * null.
     */
    public final Location output;
    /**
     * The distance the filter chose to count, after all caps; 0 when rejected.
     */
    public final double selectedDelta;
    /**
     * Copied from metrics whatever the decision, so it can differ from selectedDelta.
     */
    public final double rawDelta;
    public final double effectiveDelta;
    public final boolean impliedAnomaly;
    public final float accuracyCurrent;
    public final float accuracyPrev;

    public LocationFilterResult(
            Decision decision,
            String reason,
            Location output,
            double selectedDelta,
            double rawDelta,
            double effectiveDelta,
            boolean impliedAnomaly,
            float accuracyCurrent,
            float accuracyPrev
    ) {
        this.decision = decision;
        this.reason = reason;
        this.output = output;
        this.selectedDelta = selectedDelta;
        this.rawDelta = rawDelta;
        this.effectiveDelta = effectiveDelta;
        this.impliedAnomaly = impliedAnomaly;
        this.accuracyCurrent = accuracyCurrent;
        this.accuracyPrev = accuracyPrev;
    }

    /**
     * Accepted result with the selected delta.
     */
    public static LocationFilterResult accept(
            Location current,
            String reason,
            double selectedDelta,
            LocationMetrics metrics
    ) {
        // Example: a raw delta of 40 capped to 25 would go through adjusted instead; accept keeps
        // the delta given, with rawDelta still 40.
        return new LocationFilterResult(
                Decision.ACCEPTED, reason, current, selectedDelta,
                metrics.raw, metrics.effective,
                metrics.impliedAnomaly,
                metrics.accuracyCurrent, metrics.accuracyPrev
        );
    }

    /**
     * Capped or adjusted result with the selected delta.
     */
    public static LocationFilterResult adjusted(
            Location adjusted,
            String reason,
            double selectedDelta,
            LocationMetrics metrics
    ) {
        return new LocationFilterResult(
                Decision.ADJUSTED, reason, adjusted, selectedDelta,
                metrics.raw, metrics.effective,
                metrics.impliedAnomaly,
                metrics.accuracyCurrent, metrics.accuracyPrev
        );
    }

    /**
     * Rejected result with no output location.
     */
    public static LocationFilterResult reject(
            String reason,
            LocationMetrics metrics
    ) {
        // Rejection keeps the metric copies so the discarded raw and effective deltas remain
        // visible.
        return new LocationFilterResult(
                Decision.REJECTED, reason, null, 0.0,
                metrics.raw, metrics.effective,
                metrics.impliedAnomaly,
                metrics.accuracyCurrent, metrics.accuracyPrev
        );
    }

    @Override
    public String toString() {
        return "LocationFilterResult{"
                + "decision=" + decision
                + ", reason='" + reason + '\''
                + ", selected=" + selectedDelta
                + ", raw=" + rawDelta
                + ", effective=" + effectiveDelta
                + ", anomaly=" + impliedAnomaly
                + ", acc(cur)=" + accuracyCurrent
                + ", acc(prev)=" + accuracyPrev
                + "}";
    }
}
