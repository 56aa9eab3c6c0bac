/*
 * Exercises TransistorAuthorizationService and the BGGeo facade against a stub TransistorServer
 * inside runBlocking, closing the stub with use. The first test walks a token's life: it is
 * absent, then created, then found again without a second device registration, then used to
 * configure BGGeo and post one location, and finally destroyed. The second test checks that an
 * error reply from the stub surfaces as a RuntimeException.
 */
package com.dorbefen.locationmanager.http

import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.TestSupport.fix
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.TransistorAuthorizationService
import com.dorbefen.locationmanager.restart
import com.dorbefen.locationmanager.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TransistorServer

@RunWith(RobolectricTestRunner::class)
class TokenTest {

    @Test
    fun findOrCreateFindAgainDestroyAndTrack() = runBlocking {
        val app = TestSupport.app()
        restart()
        TransistorServer().use { server ->
            assertFalse(TransistorAuthorizationService.hasToken(app, "127.0.0.1"))
            val token = TransistorAuthorizationService.findOrCreateToken(app, "acme", "alice", server.url)
            assertTrue(token.accessToken.isNotEmpty() && token.refreshToken.isNotEmpty())
            // The second call must return an equal token, and the stub counts one device request,
            // so the stored token is reused rather than registered again.
            assertEquals(token, TransistorAuthorizationService.findOrCreateToken(app, "acme", "alice", server.url))
            assertEquals(1, server.deviceRequests.get())
            assertTrue(TransistorAuthorizationService.hasToken(app, "127.0.0.1"))

            val bg = BGGeo.getInstance(app)
            // Readying with the token derives the upload url as server.url plus /api/locations;
            // the block turns on autoSync, so the fed fix is posted.
            bg.ready(token) { http.autoSync = true }
            assertEquals("${server.url}/api/locations", bg.config.http.url)
            bg.start()
            TestSupport.feed(app, fix(45.0, -73.0))
            waitFor { server.locations.size == 1 }
            bg.stop()

            TransistorAuthorizationService.destroyToken(app, server.url)
            assertFalse(TransistorAuthorizationService.hasToken(app, "127.0.0.1"))
        }
    }

    @Test
    fun serverErrorThrowsWithItsMessage() = runBlocking {
        val app = TestSupport.app()
        TransistorServer().use { server ->
            try {
                // An empty username makes the stub answer 400, and the thrown message must carry
                // both the status and the server's text.
                TransistorAuthorizationService.findOrCreateToken(app, "acme", "", server.url)
                fail("an error answer must throw")
            } catch (e: RuntimeException) {
                assertTrue(e.message!!, e.message!!.contains("400") && e.message!!.contains("org and username are required"))
            }
        }
    }
}
