/*
 * Reads and writes the authorization settings held by the shared TSConfig, which is looked up from
 * the context on every access. Each getter reads the current auth state. Each setter opens an
 * editor, applies one auth change and commits it at once, so assigning two properties performs two
 * separate commits. To batch several changes into one commit, Config.edit with
 * AuthorizationConfigEditor is used instead.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.AuthState

// Type-safe accessor for authorization configuration (read and write)
class AuthorizationConfig(private val context: Context) {

    /**
     * Not stored in a field; each access calls TSConfig.getInstance(context).
     */
    private val tsConfig: TSConfig
        get() = TSConfig.getInstance(context)

    /**
     * Re-fetched on each read, so every getter sees the auth state as it stands at that moment.
     */
    private val state: AuthState
        get() = tsConfig.auth()

    /**
     * Runs block against a fresh editor and then commits, which gives each setter its own
     * single-change commit.
     */
    private inline fun edit(block: Editor.() -> Unit) {
        tsConfig.edit().apply {
            block()
            // Reached only after block returns; if block throws, the change is never committed.
            commit()
        }
    }

    // Strategy
    var strategy: AuthorizationStrategy
        get() = AuthorizationStrategy.fromValue(state.strategy)
        set(value) = edit { auth().setStrategy(value.value) }

    // Credentials
    var accessToken: String
        get() = state.accessToken
        set(value) = edit { auth().setAccessToken(value) }

    var refreshUrl: String
        get() = state.refreshUrl
        set(value) = edit { auth().setRefreshUrl(value) }

    var refreshToken: String
        get() = state.refreshToken
        set(value) = edit { auth().setRefreshToken(value) }

    var expires: Long
        get() = state.expires
        set(value) = edit { auth().setExpires(value) }

    var refreshPayload: Map<String, Any>
        get() = state.refreshPayload
        set(value) = edit { auth().setRefreshPayload(value) }

    var refreshHeaders: Map<String, Any>
        get() = state.refreshHeaders
        set(value) = edit { auth().setRefreshHeaders(value) }

    /**
     * Reset authorization configuration to defaults
     */
    fun reset() {
        // Same open, apply and commit sequence as edit, spelled out directly, so the whole auth
        // section is reset in one commit.
        tsConfig.edit().apply {
            auth().reset()
            commit()
        }
    }
}
