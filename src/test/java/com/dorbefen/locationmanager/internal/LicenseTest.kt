/*
 * Checks licence outcomes as seen through ready() and start(). readyAndStart builds an app with a
 * chosen debuggable flag and optionally places a token in its application meta-data. It then
 * resets the singletons, registers the listener, readies, and returns the start failure text.
 * results collects every LicenseResult the manager reports. tearDown removes the listener from the
 * singleton manager, so it cannot leak into later tests.
 */
package com.dorbefen.locationmanager.internal

import android.os.Bundle
import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.Ok
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.internal.LicenseManager.LicenseStatus
import com.dorbefen.locationmanager.restart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val results = mutableListOf<LicenseManager.LicenseResult>()
    /**
     * A single listener instance, so that removeListener in tearDown matches the one that was
     * added.
     */
    private val listener = LicenseManager.LicenseListener { results.add(it) }

    @After
    fun tearDown() = LicenseManager.getInstance().removeListener(listener)

    /** Validates through ready() and tries to start; returns the start failure, or null. */
    private fun readyAndStart(debuggable: Boolean, token: String?): String? {
        val app = TestSupport.app(debuggable = debuggable)
        if (token != null) {
            // The token is written into the package's meta-data under META_DATA_KEY before
            // restart() and ready(), so it is in place when ready validates.
            val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            info.metaData = Bundle().apply { putString(LicenseEnvironment.META_DATA_KEY, token) }
        }
        restart()
        LicenseManager.getInstance().addListener(listener)
        // Cleared after registering, so results holds only this ready's outcome; results.single()
        // in the tests then asserts exactly one report.
        results.clear()
        val adapter = BackgroundGeolocation.getInstance(app)
        adapter.ready(Ok)
        var failure: String? = null
        // failure is read right after start returns, so the tests depend on the callback having
        // fired by then.
        adapter.start(object : TSCallback {
            override fun onSuccess() {}
            override fun onFailure(error: String?) { failure = error }
        })
        return failure
    }

    @Test
    fun debuggableAppWithoutTokenIsATrialAndTracks() {
        // A debuggable app without a token starts, is reported as a trial, and counts as licensed.
        assertEquals(null, readyAndStart(debuggable = true, token = null))
        assertEquals(LicenseStatus.STATUS_TRIAL, results.single().status)
        assertTrue(LicenseEnvironment.isLicensed())
    }

    @Test
    fun releaseAppWithoutTokenIsRefused() {
        // A release app without a token is refused with LICENSE_ERROR, and the result records that
        // no token was present.
        val failure = readyAndStart(debuggable = false, token = null)
        assertTrue(failure!!.contains("LICENSE_ERROR"))
        assertEquals(LicenseStatus.STATUS_INVALID, results.single().status)
        assertFalse(results.single().tokenPresent)
    }

    @Test
    fun tokenThatIsNotAJwsIsInvalid() {
        // A token is present, so tokenPresent is true, but it is not in JWS form and is invalid.
        assertTrue(readyAndStart(debuggable = false, token = "not-a-license-token")!!.contains("LICENSE_ERROR"))
        assertEquals(LicenseStatus.STATUS_INVALID, results.single().status)
        assertTrue(results.single().tokenPresent)
    }

    @Test
    fun jwsWhoseSignatureDoesNotVerifyIsInvalid() {
        // Builds a header.payload.signature token from three base64url segments without padding.
        // The header declares EdDSA, and app_id is the Robolectric default package name.
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val header = b64.encodeToString("""{"alg":"EdDSA","kid":"k1"}""".toByteArray())
        val payload = b64.encodeToString("""{"app_id":"org.robolectric.default","product":"android"}""".toByteArray())
        // The signature is 64 repeated fixed bytes, so its length is right but it cannot verify.
        val token = "$header.$payload.${b64.encodeToString(ByteArray(64) { 7 })}"
        // The verifier is checked directly first, so the start failure below is tied to the
        // signature and not to the token's format.
        assertFalse(JwsVerifier.verifyJwsEd25519(token))
        assertTrue(readyAndStart(debuggable = false, token = token)!!.contains("LICENSE_ERROR"))
        assertEquals(LicenseStatus.STATUS_INVALID, results.single().status)
    }
}
