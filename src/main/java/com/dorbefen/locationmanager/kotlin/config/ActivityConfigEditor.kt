/*
 * Gives a write-only view over an Editor that the caller owns. Each setter forwards one value to
 * the editor's activity section. Nothing here commits, so changes take effect only when the owner
 * commits that editor. Every getter throws UnsupportedOperationException, so the properties serve
 * only for assignment.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

class ActivityConfigEditor(private val editor: Editor) {
    var activityRecognitionInterval: Double
        get() = throw UnsupportedOperationException()
        set(value) { editor.activity().setActivityRecognitionInterval(value) }

    var minimumActivityRecognitionConfidence: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.activity().setMinimumActivityRecognitionConfidence(value) }

    var triggerActivities: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.activity().setTriggerActivities(value) }

    var disableStopDetection: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.activity().setDisableStopDetection(value) }

    var disableMotionActivityUpdates: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.activity().setDisableMotionActivityUpdates(value) }

    var stopOnStationary: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.activity().setStopOnStationary(value) }

    var motionTriggerDelay: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.activity().setMotionTriggerDelay(value) }
}
