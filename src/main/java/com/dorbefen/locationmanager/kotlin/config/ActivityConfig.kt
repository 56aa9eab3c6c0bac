/*
 * Exposes the activity settings of the shared TSConfig as Kotlin properties. Each getter reads the
 * current ActivityState. Each setter opens an editor, applies one change and commits it. Because
 * tsConfig and state are getters rather than stored values, nothing is cached, and each read sees
 * earlier commits.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.ActivityState

class ActivityConfig(private val context: Context) {
    /**
     * Looked up on every access, so this class keeps only the Context.
     */
    private val tsConfig get() = TSConfig.getInstance(context)
    private val state: ActivityState get() = tsConfig.activity()

    /**
     * Commits after every block, so assigning three properties in a row means three commits.
     * ActivityConfigEditor instead writes into an editor that its owner commits once.
     */
    private inline fun edit(block: Editor.() -> Unit) {
        val editor = tsConfig.edit()
        editor.block()
        editor.commit()
    }

    var activityRecognitionInterval: Double
        get() = state.activityRecognitionInterval
        set(value) = edit { activity().setActivityRecognitionInterval(value) }

    var minimumActivityRecognitionConfidence: Int
        get() = state.minimumActivityRecognitionConfidence
        set(value) = edit { activity().setMinimumActivityRecognitionConfidence(value) }

    var triggerActivities: String
        get() = state.triggerActivities
        set(value) = edit { activity().setTriggerActivities(value) }

    var disableStopDetection: Boolean
        get() = state.disableStopDetection
        set(value) = edit { activity().setDisableStopDetection(value) }

    var disableMotionActivityUpdates: Boolean
        get() = state.disableMotionActivityUpdates
        set(value) = edit { activity().setDisableMotionActivityUpdates(value) }

    var stopOnStationary: Boolean
        get() = state.stopOnStationary
        set(value) = edit { activity().setStopOnStationary(value) }

    var motionTriggerDelay: Int
        get() = state.motionTriggerDelay
        set(value) = edit { activity().setMotionTriggerDelay(value) }
}
