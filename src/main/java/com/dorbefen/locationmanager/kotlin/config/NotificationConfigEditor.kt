/*
 * Write-only counterpart to NotificationConfig: each assignment forwards one value to
 * editor.app().notification() on the Editor the caller supplies. Every getter throws
 * UnsupportedOperationException, so settings must be read back through NotificationConfig. Nothing
 * here commits; changes stay staged until the owner of the editor commits them.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

/**
 * The internal constructor means only code in this module can bind an editor here.
 */
class NotificationConfigEditor internal constructor(private val editor: Editor) {

    var title: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setTitle(value) }

    var text: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setText(value) }

    var smallIcon: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setSmallIcon(value) }

    var largeIcon: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setLargeIcon(value) }

    var color: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setColor(value) }

    var channelName: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setChannelName(value) }

    var channelId: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setChannelId(value) }

    var sticky: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setSticky(value) }

    /**
     * Only the integer value is stored. When NotificationConfig reads it back, an unmatched number
     * becomes LOW.
     */
    var priority: NotificationPriority
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setPriority(value.value) }

    var layout: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setLayout(value) }

    var actions: List<String>
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setActions(value) }

    var strings: Map<String, String>
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setStrings(value) }

    var channelDescription: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setChannelDescription(value) }

    /** Set the notification importance. */
    var importance: Int
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setImportance(value) }

    var allowTap: Boolean
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setAllowTap(value) }

    /**
     * This takes a non-null String, while NotificationConfig reports a stored null as an empty
     * string.
     */
    var tapActivity: String
        get() = throw UnsupportedOperationException()
        set(value) { editor.app().notification().setTapActivity(value) }
}
