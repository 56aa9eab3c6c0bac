package com.dorbefen.locationmanager.location.filter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scalar Kalman filter with adaptive measurement noise and optional per-update diagnostics.
 */
public final class KalmanFilter {

    /**
     * Snapshot of one process() call, recorded only while debug is true. Field order matches the
     * CSV columns t through nis.
     */
    public static final class DiagnosticsEntry {
        public final long timestamp;
        public final double measurement;
        public final double accuracy;
        public final double gain;
        public final double estimateBefore;
        public final double estimateAfter;
        public final double processNoiseQ;
        public final double measurementNoiseR;
        public final double residual;
        public final double innovationVariance;
        public final double normalizedInnovationSquared;

        public DiagnosticsEntry(long timestamp, double measurement, double accuracy, double gain,
                                 double estimateBefore, double estimateAfter, double processNoiseQ,
                                 double measurementNoiseR, double residual, double innovationVariance,
                                 double normalizedInnovationSquared) {
            this.timestamp = timestamp;
            this.measurement = measurement;
            this.accuracy = accuracy;
            this.gain = gain;
            this.estimateBefore = estimateBefore;
            this.estimateAfter = estimateAfter;
            this.processNoiseQ = processNoiseQ;
            this.measurementNoiseR = measurementNoiseR;
            this.residual = residual;
            this.innovationVariance = innovationVariance;
            this.normalizedInnovationSquared = normalizedInnovationSquared;
        }
    }

    /**
     * process() drops the oldest entry once the size goes past this, so at most 1000 entries are
     * kept.
     */
    public static final int maxDiagnostics = 1000;

    public double estimate;
    public double errorCovariance;
    public double processNoise;
    public double baseMeasurementNoise;
    public double measurementNoise;
    public boolean debug = false;

    /**
     * Pools [DiagnosticsEntry] for optional per-update logging. Capped at [KalmanFilter.maxDiagnostics] entries.
     */
    public final ArrayList<DiagnosticsEntry> diagnostics = new ArrayList<>(256);

    /**
     * Starts from the tuning values. LocationFilter calls configureForSpeed before every process()
     * call, which replaces q and measurementNoise with values derived from speed and accuracy.
     */
    public KalmanFilter(KalmanTuning tuning) {
        this.estimate = tuning.x0;
        this.errorCovariance = tuning.p0;
        this.processNoise = tuning.q;
        this.measurementNoise = this.baseMeasurementNoise = tuning.r;
    }

    /**
     * Adjusts the filter's process and measurement noise based on speed, accuracy and a reference distance.
     * @param speed Current speed in m/s (from raw GPS)
     * @param accuracy Current accuracy in meters
     * @param reference Reference distance in meters (e.g. distanceFilter)
     */
    public void configureForSpeed(
            double speed,
            double accuracy,
            double reference
    ) {
        // Measurement noise: accuracy clamped to 2..100 m, variance clamped to 4..10000
        double effectiveAccuracy = accuracy <= 0 ? 2.0 : accuracy;
        effectiveAccuracy = effectiveAccuracy < 2.0 ? 2.0 : effectiveAccuracy;
        effectiveAccuracy = effectiveAccuracy > 100.0 ? 100.0 : effectiveAccuracy;
        // Examples: accuracy 0 or below gives 2 m and variance 4; 15 m gives 225; 250 m is clamped
        // to 100 m and gives 10000.
        double measVar = effectiveAccuracy * effectiveAccuracy;
        measVar = measVar < 4.0 ? 4.0 : measVar;
        measVar = measVar > 10000.0 ? 10000.0 : measVar;
        this.measurementNoise = measVar;

        // Process noise: speed-dependent floor vs. 0.3 * reference distance, variance clamped to 0.1..400
        double speedFloor = speed < 3.0 ? 1.0 : (speed < 20.0 ? 2.0 : 3.5);
        double maxDim = Math.max(reference, 5.0); // reference distance floored at 5 m
        double scaled = Math.max(speedFloor, maxDim * 0.3);
        scaled = scaled < 1.0 ? 1.0 : scaled;
        double q = scaled * scaled;
        q = q < 0.1 ? 0.1 : q;
        q = q > 400.0 ? 400.0 : q;
        // This also overwrites measurementNoise, so any NIS nudges from earlier process() calls
        // are lost on every configure.
        this.processNoise = q;
    }

    /** Clears diagnostics. */
    public void clearDiagnostics() {
        diagnostics.clear();
    }

    /**
     * Writes diagnostics to a CSV file, overwriting it. Returns false on failure.
     */
    public boolean exportDiagnosticsToCSV(String path) {
        // If the parent directories cannot be created, this returns false without opening the
        // file.
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) return false;
        }

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file, false)));
            writer.println(
                "t,measurement,accuracy,gain,estimate_before,estimate_after,Q,R,residual,S,nis"
            );
            for (DiagnosticsEntry e : diagnostics) {
                writer.printf("%d,%.6f,%.3f,%.5f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f%n",
                        e.timestamp,
                        e.measurement,
                        e.accuracy,
                        e.gain,
                        e.estimateBefore,
                        e.estimateAfter,
                        e.processNoiseQ,
                        e.measurementNoiseR,
                        e.residual,
                        e.innovationVariance,
                        e.normalizedInnovationSquared
                );
            }
            writer.flush();
            writer.close();
            return true;
        } catch (Exception ignored) {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
            return false;
        } catch (Error error) {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
            throw error;
        }
    }

    /**
     * Returns diagnostics as a list of maps keyed by CSV column name.
     */
    public List<Map<String, Object>> getDiagnostics() {
        // Builds new maps on each call. "t" is boxed as a Long and every other value as a Double.
        ArrayList<Map<String, Object>> out = new ArrayList<>(diagnostics.size());
        for (DiagnosticsEntry e : diagnostics) {
            Map<String, Object> m = new HashMap<>();
            m.put("t", e.timestamp);
            m.put("measurement", e.measurement);
            m.put("accuracy", e.accuracy);
            m.put("gain", e.gain);
            m.put("estimate_before", e.estimateBefore);
            m.put("estimate_after", e.estimateAfter);
            m.put("Q", e.processNoiseQ);
            m.put("R", e.measurementNoiseR);
            m.put("residual", e.residual);
            m.put("S", e.innovationVariance);
            m.put("nis", e.normalizedInnovationSquared);
            out.add(m);
        }
        return out;
    }

    /**
     * Feeds a new measurement + accuracy (in meters)
     * @param measurement Measurement value
     * @param accuracy Estimate accuracy in meters (used for R clamped 4-10000; otherwise the adaptive R is used).
     */
    public double process(double measurement, double accuracy) {
        // Predict step: the estimate is carried over unchanged and only P grows by Q.
        double errorPredicted = errorCovariance + processNoise;
        double residual = measurement - estimate;

        // Measurement variance from accuracy (2..100 m, variance 4..10000), else the adaptive R
        double linearMeasurementNoise;
        // A positive accuracy sets R for this sample only. With accuracy 0 or below, the adaptive
        // measurementNoise is used.
        if (accuracy > 0) {
            double eff = (accuracy < 2.0 ? 2.0 : accuracy);
            eff = (eff > 100.0 ? 100.0 : eff);
            linearMeasurementNoise = (eff * eff);
            linearMeasurementNoise = (linearMeasurementNoise < 4.0 ? 4.0 : linearMeasurementNoise);
            linearMeasurementNoise = (linearMeasurementNoise > 10000.0
                    ? 10000.0
                    : linearMeasurementNoise);

        } else {
            linearMeasurementNoise = measurementNoise;
        }

        // 1. Innovation variance S = predicted error + measurement noise
        double S = errorPredicted + linearMeasurementNoise;

        // 2. Kalman gain
        double K = errorPredicted / S;

        // 3. update
        double estimateBefore = estimate;
        estimate = estimateBefore + (K * residual);

        // 4. update P
        errorCovariance = (1.0 - K) * errorPredicted;

        // 5. gentle NIS-based nudge to R
        double nis = (residual * residual) / Math.max(S, 1e-6);
        if (nis > 1.2) {
            measurementNoise = Math.min(measurementNoise * 1.02, 10000.0);
        } else if (nis < 0.8) {
            measurementNoise = Math.max(measurementNoise * 0.98, 4.0);
        }

        // Records linearMeasurementNoise, the R actually used for this sample, not the adaptive
        // measurementNoise.
        if (debug) {
            diagnostics.add(new DiagnosticsEntry(
                    System.currentTimeMillis(),
                    measurement,
                    accuracy,
                    K,
                    estimateBefore,
                    estimate,
                    processNoise,
                    linearMeasurementNoise,
                    residual,
                    S,
                    nis
            ));
            int count = diagnostics.size();
            if (count > maxDiagnostics) {
                // remove(0) shifts every element, so each update costs O(n) once the list is full.
                diagnostics.remove(0);
            }
        }

        return estimate;
    }

    /**
     * @param value New state estimate.
     * @param clearDiagnostics Whether to clear collected diagnostics.
     */
    public void reset(double value, boolean clearDiagnostics) {
        // Only the estimate changes. errorCovariance, processNoise and measurementNoise keep their
        // current values.
        this.estimate = value;
        if (clearDiagnostics) {
            diagnostics.clear();
        }
    }

    public void setDebug(boolean enabled) {
        this.debug = enabled;
    }
}
