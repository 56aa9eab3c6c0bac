/*
 * Reports whether the device has a default sensor of each motion type, asking the SensorManager of
 * the application context. Every check returns false when that service is unavailable.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/** Which motion sensors the device has. */
public final class Sensors {
    private final SensorManager sensorManager;

    private Sensors(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Each call builds a new instance; nothing is cached.
     */
    public static Sensors getInstance(Context context) { return new Sensors(context.getApplicationContext()); }

    public boolean hasAccelerometer() { return has(Sensor.TYPE_ACCELEROMETER); }
    public boolean hasGyroscope() { return has(Sensor.TYPE_GYROSCOPE); }
    public boolean hasMagnetometer() { return has(Sensor.TYPE_MAGNETIC_FIELD); }
    public boolean hasSignificantMotion() { return has(Sensor.TYPE_SIGNIFICANT_MOTION); }

    private boolean has(int type) {
        return sensorManager != null && sensorManager.getDefaultSensor(type) != null;
    }
}
