/*
 * Kotlin view of the library activity-change event.
 */
package com.dorbefen.locationmanager.kotlin.events

import org.json.JSONObject

class ActivityChangeEvent internal constructor(
        private val event: com.dorbefen.locationmanager.event.ActivityChangeEvent
) {
    val activity: String
        get() = event.activityName

    val confidence: Int
        get() = (event.toMap()["confidence"] as? Number)?.toInt() ?: 100

    fun toMap() : Map<String, Any?> = event.toMap()
    fun toJson(): JSONObject = event.toJson()
}
