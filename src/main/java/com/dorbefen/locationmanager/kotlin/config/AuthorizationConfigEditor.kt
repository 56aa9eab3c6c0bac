/*
 * Write-only wrapper that forwards each assignment to the auth section of a shared Editor without
 * committing. ConfigEditor creates it inside Config.edit, which commits after the block finishes,
 * so every change in one block is persisted together. Every getter throws
 * UnsupportedOperationException, so reading a property or using a compound assignment such as +=
 * also fails.
 */
package com.dorbefen.locationmanager.kotlin.config

import com.dorbefen.locationmanager.config.edit.Editor

// Type-safe editor for authorization configuration (write-only)
class AuthorizationConfigEditor(private val editor: Editor) {

    // Strategy
    var strategy: AuthorizationStrategy
        get() = throw UnsupportedOperationException()
        set(value) {
            // Stores the enum's string value; for example, SAS is written as "SAS".
            editor.auth().setStrategy(value.value)
        }

    // Credentials
    var accessToken: String
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setAccessToken(value)
        }

    var refreshUrl: String
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setRefreshUrl(value)
        }

    var refreshToken: String
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setRefreshToken(value)
        }

    var expires: Long
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setExpires(value)
        }

    var refreshPayload: Map<String, Any>
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setRefreshPayload(value)
        }

    var refreshHeaders: Map<String, Any>
        get() = throw UnsupportedOperationException()
        set(value) {
            editor.auth().setRefreshHeaders(value)
        }

    /**
     * Resets auth only within the pending edit; it becomes persistent when the owner of the editor
     * commits.
     */
    fun reset() {
        editor.auth().reset()
    }
}
