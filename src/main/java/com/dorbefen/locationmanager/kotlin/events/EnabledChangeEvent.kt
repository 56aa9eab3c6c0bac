/*
 * Holds a single enabled flag; only internal code can construct it.
 */
package com.dorbefen.locationmanager.kotlin.events

class EnabledChangeEvent internal constructor(
    val enabled: Boolean
)
