package com.dorbefen.locationmanager.event;

/** Power-save mode was switched on or off. */
public final class PowerSaveModeChangeEvent {
    private final boolean powerSaveMode;

    /**
     * true when power-save mode is now on.
     */
    public PowerSaveModeChangeEvent(boolean powerSaveMode) { this.powerSaveMode = powerSaveMode; }

    public boolean isPowerSaveMode() { return powerSaveMode; }
}
