/*
 * Maps the integer profile ids read from config to Kalman profiles; fromId returns Default for any
 * id that matches no constant.
 */
package com.dorbefen.locationmanager.location.filter;

public enum KalmanProfile {
    Default(0),
    Aggressive(1),
    Conservative(2),
    Custom(3);

    public final int id;

    KalmanProfile(int id) {
        this.id = id;
    }

    public static KalmanProfile fromId(int id) {
        for (KalmanProfile p : values()) {
            if (p.id == id) return p;
        }
        return Default;
    }
}
