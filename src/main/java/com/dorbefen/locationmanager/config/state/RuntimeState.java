/*
 * Holds ten pieces of runtime and lifecycle state as an immutable value with value-based equality.
 * Every field is a boxed type and may be null. defaults() gives the starting values, and each with
 * method returns a new instance that differs in one field and leaves the receiver unchanged, so
 * updates chain, as in defaults().withEnabled(true).withIsMoving(true). equals and hashCode cover
 * all ten fields, so two separately built instances holding the same values work as the same map
 * key.
 */
package com.dorbefen.locationmanager.config.state;

import java.util.Objects;

/**
 * Immutable runtime / lifecycle state.
 */
public final class RuntimeState {

    /**
     * Fields are boxed, so null is a possible value separate from false or zero; no method here
     * replaces a null, and equals treats two nulls as equal.
     */
    public final Boolean enabled;
    public final Integer trackingMode;
    public final Boolean didShowBackgroundPermissionRationale;

    public final Boolean schedulerEnabled;
    public final Boolean heartbeatEnabled;

    /**
     * odometer is a Float, so equality follows Float.equals: 0f and -0f compare unequal, while two
     * NaN values compare equal.
     */
    public final Float odometer;
    public final Boolean isFirstBoot;
    public final Boolean didDeviceReboot;
    public final Boolean useCLLocationAccuracy;
    public final Boolean isMoving;

    /**
     * All ten parameters are positional and eight of them are Boolean, so swapping two of those
     * compiles without error; defaults() and every with method rely on this exact order.
     */
    public RuntimeState(Boolean enabled, Integer trackingMode,
                        Boolean didShowBackgroundPermissionRationale,
                        Boolean schedulerEnabled, Boolean heartbeatEnabled,
                        Float odometer, Boolean isFirstBoot, Boolean didDeviceReboot,
                        Boolean useCLLocationAccuracy, Boolean isMoving) {
        this.enabled = enabled;
        this.trackingMode = trackingMode;
        this.didShowBackgroundPermissionRationale = didShowBackgroundPermissionRationale;
        this.schedulerEnabled = schedulerEnabled;
        this.heartbeatEnabled = heartbeatEnabled;
        this.odometer = odometer;
        this.isFirstBoot = isFirstBoot;
        this.didDeviceReboot = didDeviceReboot;
        this.useCLLocationAccuracy = useCLLocationAccuracy;
        this.isMoving = isMoving;
    }

    /** Default runtime state. */
    public static RuntimeState defaults() {
        // Each call builds a fresh instance, so defaults().equals(defaults()) is true even though
        // the two results are different objects.
        return new RuntimeState(
                false,                  // enabled
                1,                      // trackingMode
                false,                  // didShowBackgroundPermissionRationale
                false,                  // schedulerEnabled
                false,                  // heartbeatEnabled
                0f,                     // odometer
                true,                   // isFirstBoot
                false,                  // didDeviceReboot
                false,                  // useCLLocationAccuracy
                false                   // isMoving
        );
    }

    /* ----- copy-with helpers ----- */

    public RuntimeState withEnabled(Boolean v) {
        // Each with method passes the other nine fields through unchanged in constructor order and
        // puts v in its own slot; adding a field means updating all ten of these methods, as well
        // as equals and hashCode.
        return new RuntimeState(v, trackingMode, didShowBackgroundPermissionRationale,
                schedulerEnabled, heartbeatEnabled, odometer, isFirstBoot, didDeviceReboot,
                useCLLocationAccuracy, isMoving);
    }

    public RuntimeState withTrackingMode(Integer v) {
        return new RuntimeState(enabled, v, didShowBackgroundPermissionRationale,
                schedulerEnabled, heartbeatEnabled, odometer, isFirstBoot, didDeviceReboot,
                useCLLocationAccuracy, isMoving);
    }

    public RuntimeState withDidShowBackgroundPermissionRationale(Boolean v) {
        return new RuntimeState(enabled, trackingMode, v,
                schedulerEnabled, heartbeatEnabled, odometer, isFirstBoot, didDeviceReboot,
                useCLLocationAccuracy, isMoving);
    }

    public RuntimeState withSchedulerEnabled(Boolean v) {
        return new RuntimeState(enabled, trackingMode, didShowBackgroundPermissionRationale,
                v, heartbeatEnabled, odometer, isFirstBoot, didDeviceReboot,
                useCLLocationAccuracy, isMoving);
    }

    public RuntimeState withHeartbeatEnabled(Boolean v) {
        return new RuntimeState(enabled, trackingMode, didShowBackgroundPermissionRationale,
                schedulerEnabled, v, odometer, isFirstBoot, didDeviceReboot,
                useCLLocationAccuracy, isMoving);
    }

    /**
     * A null argument is accepted and stored; for example s.withOdometer(null).odometer is null,
     * and that result no longer equals a state holding 0f.
     */
    public RuntimeState withOdometer(Float v) {
        return new RuntimeState(enabled, trackingMode, didShowBackgroundPermissionRationale,
                schedulerEnabled, heartbeatEnabled, v, isFirstBoot, didDeviceReboot,
                useCLLocationAccuracy, isMoving);
    }

    public RuntimeState withIsFirstBoot(Boolean v) {
        return new RuntimeState(enabled, trackingMode, didShowBackgroundPermissionRationale,
                schedulerEnabled, heartbeatEnabled, odometer, v, didDeviceReboot,
                useCLLocationAccuracy, isMoving);
    }

    public RuntimeState withDidDeviceReboot(Boolean v) {
        return new RuntimeState(enabled, trackingMode, didShowBackgroundPermissionRationale,
                schedulerEnabled, heartbeatEnabled, odometer, isFirstBoot, v,
                useCLLocationAccuracy, isMoving);
    }

    public RuntimeState withUseCLLocationAccuracy(Boolean v) {
        return new RuntimeState(enabled, trackingMode, didShowBackgroundPermissionRationale,
                schedulerEnabled, heartbeatEnabled, odometer, isFirstBoot, didDeviceReboot,
                v, isMoving);
    }

    public RuntimeState withIsMoving(Boolean v) {
        return new RuntimeState(enabled, trackingMode, didShowBackgroundPermissionRationale,
                schedulerEnabled, heartbeatEnabled, odometer, isFirstBoot, didDeviceReboot,
                useCLLocationAccuracy, v);
    }

    /* ----- equals / hashCode ----- */

    @Override
    public boolean equals(Object o) {
        // The identity check comes first; the instanceof test then also rejects null, since null
        // instanceof any type is false.
        if (this == o) return true;
        if (!(o instanceof RuntimeState)) return false;
        RuntimeState that = (RuntimeState) o;
        // Objects.equals compares each field by value, not by reference, and a null field matches
        // only another null; for example two states with trackingMode 1 are equal even when they
        // hold different Integer objects.
        return Objects.equals(enabled, that.enabled)
                && Objects.equals(trackingMode, that.trackingMode)
                && Objects.equals(didShowBackgroundPermissionRationale,
                that.didShowBackgroundPermissionRationale)
                && Objects.equals(schedulerEnabled, that.schedulerEnabled)
                && Objects.equals(heartbeatEnabled, that.heartbeatEnabled)
                && Objects.equals(odometer, that.odometer)
                && Objects.equals(isFirstBoot, that.isFirstBoot)
                && Objects.equals(didDeviceReboot, that.didDeviceReboot)
                && Objects.equals(useCLLocationAccuracy, that.useCLLocationAccuracy)
                && Objects.equals(isMoving, that.isMoving);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal instances always get equal
        // hash codes; Objects.hash builds a new varargs array on every call.
        return Objects.hash(enabled, trackingMode, didShowBackgroundPermissionRationale,
                schedulerEnabled, heartbeatEnabled, odometer, isFirstBoot, didDeviceReboot,
                useCLLocationAccuracy, isMoving);
    }
}
