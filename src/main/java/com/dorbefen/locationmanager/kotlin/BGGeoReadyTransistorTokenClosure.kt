/*
 * Sets up JWT authorization as a function applied to a ConfigEditor, taking the HTTP URL and the
 * credential fields from one token.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.kotlin.config.AuthorizationStrategy
import com.dorbefen.locationmanager.kotlin.config.ConfigEditor

/**
 * Pre-fills [ConfigEditor] with the JWT fields from a [TransistorToken].
 */
internal class BGGeoReadyTransistorTokenClosure(
    private val transistorAuthorizationToken: TransistorToken,
) : (ConfigEditor) -> Unit {
    /**
     * Each assignment overwrites whatever the editor already held for that field.
     */
    override fun invoke(editor: ConfigEditor) {
        editor.http.url = transistorAuthorizationToken.apiUrl
        editor.authorization.strategy = AuthorizationStrategy.JWT
        editor.authorization.accessToken = transistorAuthorizationToken.accessToken
        editor.authorization.refreshToken = transistorAuthorizationToken.refreshToken
        editor.authorization.refreshUrl = transistorAuthorizationToken.refreshUrl
        // The payload is the shared TransistorToken constant, not a value taken from this token
        // instance.
        editor.authorization.refreshPayload = TransistorToken.REFRESH_PAYLOAD
        editor.authorization.expires = transistorAuthorizationToken.expires
    }
}
