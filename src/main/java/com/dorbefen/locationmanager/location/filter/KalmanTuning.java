package com.dorbefen.locationmanager.location.filter;

/**
 * Kalman filter noise and initial state parameters.
 */
public final class KalmanTuning {
    /** Process noise. */
    public final double q;
    /** Measurement noise. */
    public final double r;
    /** Initial error covariance. */
    public final double p0;
    /** Initial state. */
    public final double x0;

    public KalmanTuning(
            double q,
            double r,
            double p0,
            double x0
    ) {
        this.q = q;
        this.r = r;
        this.p0 = p0;
        this.x0 = x0;
    }

    /**
     * @param profile Built-in profile to resolve; any other profile gets the Default tuning.
     */
    public static KalmanTuning forProfile(KalmanProfile profile) {
        // Custom has no case here and gets the Default tuning. Every profile starts with x0 0 and
        // p0 10. The q and r given here are replaced by configureForSpeed before the first
        // process() call from LocationFilter.
        switch (profile) {
            case Aggressive:
                return new KalmanTuning(0.5, 6.0, 10.0, 0.0);
            case Conservative:
                return new KalmanTuning(0.1, 3.5, 10.0, 0.0);
            case Default:
            default:
                return new KalmanTuning(0.25, 4.0, 10.0, 0.0);
        }
    }
}
