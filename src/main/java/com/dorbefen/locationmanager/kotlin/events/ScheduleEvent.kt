/*
 * Converts the schedule JSON into a map once at construction; any JSONException from the
 * conversion propagates out of the constructor.
 */
package com.dorbefen.locationmanager.kotlin.events

import com.dorbefen.locationmanager.util.Util
import org.json.JSONException
import org.json.JSONObject

class ScheduleEvent @Throws(JSONException::class) constructor(json:JSONObject) {
    val state:Map<String, Any> = Util.toMap(json)
}
