/*
 * Write-only Kotlin facade over the persistence section of an Editor. Each property setter
 * forwards its value straight to editor.persistence(): enums are passed as their value field and
 * the extras map is wrapped in a JSONObject. Every getter throws UnsupportedOperationException, so
 * none of these properties can be read back through this class. The editor comes in through the
 * internal constructor and is held for the life of this object.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor
import org.json.JSONObject

class PersistenceConfigEditor internal constructor(private val editor: Editor) {
    var maxDaysToPersist: Int
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setMaxDaysToPersist(value)
        }

    var maxRecordsToPersist: Int
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setMaxRecordsToPersist(value)
        }

    var persistMode: PersistMode
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setPersistMode(value.value)
        }

    /**
     * Only this getter carries a message, directing readers to config.persistence.extras; the
     * other getters throw without one.
     */
    var extras: Map<String, Any>
        get() = throw UnsupportedOperationException("Use config.persistence.extras to read")
        set(value) {
            editor.persistence().setExtras(JSONObject(value))
        }

    var locationTemplate: String
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setLocationTemplate(value)
        }

    var geofenceTemplate: String
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setGeofenceTemplate(value)
        }

    var locationsOrderDirection: LocationsOrderDirection
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setLocationsOrderDirection(value.value)
        }

    var disableProviderChangeRecord: Boolean
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.persistence().setDisableProviderChangeRecord(value)
        }
}
