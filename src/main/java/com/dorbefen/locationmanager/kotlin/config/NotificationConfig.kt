/*
 * Read-only view of notification settings, reached through TSConfig's app().notification() state
 * for the given context. Every property fetches the instance and state again on each read, so no
 * value is cached here. Changes go through NotificationConfigEditor instead.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.state.NotificationState

class NotificationConfig internal constructor(private val context: Context) {

    private val tsConfig: TSConfig get() = TSConfig.getInstance(context)
    private val state: NotificationState get() = tsConfig.app().notification()

    val title: String get() = state.title
    val text: String get() = state.text
    val smallIcon: String get() = state.smallIcon
    val largeIcon: String get() = state.largeIcon
    val color: String get() = state.color
    val channelName: String get() = state.channelName
    val channelId: String get() = state.channelId
    val channelDescription: String get() = state.channelDescription
    val importance: Int get() = state.importance
    /**
     * A stored integer with no matching priority, such as 3, comes back as LOW.
     */
    val priority: NotificationPriority get() = NotificationPriority.fromValue(state.priority)
    val layout: String get() = state.layout
    val sticky: Boolean get() = state.sticky
    val actions: List<String> get() = state.actions
    val strings: Map<String, String> get() = state.strings
    val allowTap: Boolean get() = state.allowTap
    /**
     * A null tap activity is reported as an empty string.
     */
    val tapActivity: String get() = state.tapActivity ?: ""
}
