/*
 * Captures whether power-save mode was on, read once at construction.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent

class PowerSaveChangeEvent(event:PowerSaveModeChangeEvent){
    val isPowerSaveMode:Boolean = event.isPowerSaveMode()
}
