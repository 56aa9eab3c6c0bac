/*
 * Tests HTTP upload of stored locations against a local Recorder server. Each test calls setUp
 * with a JSON config whose "url" is pointed at the recorder, collects every http event into
 * responses, and then readies the adapter. Records reach the store either from fixes fed while
 * tracking is on or from direct inserts through store. The results are read from three places: the
 * requests the recorder saw, the statuses in responses, and locationStore.count, which falls as
 * records are deleted after a successful post. tearDown closes the recorder after each test.
 */
package com.dorbefen.locationmanager.http

import com.dorbefen.locationmanager.Recorder
import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.TestSupport.fix
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.Ok
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.data.LocationModel
import com.dorbefen.locationmanager.event.AuthorizationEvent
import com.dorbefen.locationmanager.restart
import com.dorbefen.locationmanager.waitFor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = TestSupport.app()
    private val server = Recorder()
    /**
     * A concurrent list lets the http callback append while the test thread polls it inside
     * waitFor.
     */
    private val responses = CopyOnWriteArrayList<HttpResponse>()
    private lateinit var adapter: BackgroundGeolocation

    @After
    fun tearDown() = server.close()

    /**
     * restart() runs before any config write, so each test begins from fresh singletons. "url" is
     * put after parsing, so it overrides any url in the given JSON.
     */
    private fun setUp(json: String) {
        restart()
        TSConfig.getInstance(app).updateWithJSONObject(JSONObject(json).put("url", "${server.url}/locations"))
        adapter = BackgroundGeolocation.getInstance(app)
        // The listener is registered before ready(), so no http event from the first sync is
        // missed.
        adapter.on(BackgroundGeolocation.EVENT_HTTP) { responses.add(it as HttpResponse) }
        adapter.ready(Ok)
    }

    /**
     * Inserts n records whose uuid is set both on the model and in its JSON; store(5) gives u0
     * through u4.
     */
    private fun store(n: Int) = repeat(n) {
        adapter.locationStore.insert(LocationModel(0, "u$it", System.currentTimeMillis(), JSONObject().put("uuid", "u$it")))
    }

    @Test
    fun autoSyncSendsEachRecordAndDeletesOnSuccessOnly() {
        // Headers and params come from config; httpRootProperty nests the record under "location",
        // while params stay at the top level of the body, as the assertions below check.
        setUp("""{"headers": {"X-Key": "k1"}, "params": {"device": "d1"}, "httpRootProperty": "location"}""")
        adapter.start(Ok)
        TestSupport.feed(app, fix(45.0, -73.0))
        val request = server.await(1).single()
        val body = JSONObject(request.body)
        assertEquals("d1", body.getString("device"))
        // The header is looked up under both spellings, so the check passes whichever
        // capitalisation the recorder keeps.
        assertEquals("k1", request.headers["X-key"] ?: request.headers["X-Key"])
        assertTrue(body.getJSONObject("location").getJSONObject("coords").getDouble("latitude") == 45.0)
        // A 200 deletes the record, so the store empties and exactly one response is reported.
        waitFor { adapter.locationStore.count() == 0 && responses.size == 1 }
        assertEquals(200, responses[0].status)

        // From here every post gets a 500; await(2) counts all requests so far, so it waits for
        // the second post, whose record must stay stored.
        server.status = 500
        TestSupport.feed(app, fix(45.002, -73.0))
        server.await(2)
        waitFor { responses.size == 2 }
        assertEquals(500, responses[1].status)
        assertEquals(1, adapter.locationStore.count())
    }

    @Test
    fun batchesUpToMaxBatchSize() {
        // autoSync is off, so nothing posts until sync(); with maxBatchSize 2, five records split
        // into batches of 2, 2 and 1.
        setUp("""{"autoSync": false, "batchSync": true, "maxBatchSize": 2}""")
        store(5)
        adapter.sync(Ok)
        // No httpRootProperty is set, yet each batch array is read under "location".
        val sizes = server.await(3).map { JSONObject(it.body).getJSONArray("location").length() }
        assertEquals(listOf(2, 2, 1), sizes)
        waitFor { adapter.locationStore.count() == 0 }
    }

    @Test
    fun autoSyncWaitsForTheThreshold() {
        // With a threshold of 3, the first two stored fixes must not trigger a post.
        setUp("""{"autoSyncThreshold": 3}""")
        adapter.start(Ok)
        TestSupport.feed(app, fix(45.0, -73.0))
        TestSupport.feed(app, fix(45.002, -73.0))
        // The pause gives any premature upload time to reach the recorder before zero is asserted.
        Thread.sleep(300)
        assertEquals(0, server.requests.size)
        TestSupport.feed(app, fix(45.004, -73.0))
        // The third fix reaches the threshold; batchSync is off, so three separate posts arrive.
        server.await(3)
        waitFor { adapter.locationStore.count() == 0 }
    }

    @Test
    @Suppress("DEPRECATION")
    fun autoSyncHeldBackOnAMeteredNetwork() {
        // The shadow network is set to a connected mobile network before start, so the first fix
        // is stored but held back.
        setUp("""{"disableAutoSyncOnCellular": true}""")
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        adapter.start(Ok)
        TestSupport.feed(app, fix(45.0, -73.0))
        Thread.sleep(300)
        assertEquals(0, server.requests.size)
        // Switching to wifi lets the next fix release both held records, hence await(2).
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        TestSupport.feed(app, fix(45.002, -73.0))
        server.await(2)
        waitFor { adapter.locationStore.count() == 0 }
    }

    @Test
    fun unauthorizedRefreshesTheTokenAndRetries() {
        // Set before setUp so the first upload already sees it. /refresh returns new tokens, any
        // request whose last recorded Authorization is "Bearer old" gets a 401, and null leaves
        // the reply to the recorder.
        server.answer = { path, _ ->
            when {
                path == "/refresh" -> 200 to """{"accessToken": "new", "refreshToken": "r2", "expires": 123}"""
                server.requests.last().headers["Authorization"] == "Bearer old" -> 401 to "expired"
                else -> null
            }
        }
        // The JWT refreshPayload template "{refreshToken}" is filled with the current refresh
        // token, so the refresh body carries "r1".
        setUp("""{"autoSync": false, "authorization": {"strategy": "JWT", "accessToken": "old", "refreshToken": "r1",
            "refreshUrl": "${server.url}/refresh", "refreshPayload": {"refresh_token": "{refreshToken}"}}}""")
        val auth = CopyOnWriteArrayList<AuthorizationEvent>()
        adapter.on(BackgroundGeolocation.EVENT_AUTHORIZATION) { auth.add(it as AuthorizationEvent) }
        store(1)
        adapter.sync(Ok)
        val requests = server.await(3)
        // Order matters: the upload is rejected, the token is refreshed, then the same upload is
        // retried.
        assertEquals(listOf("/locations", "/refresh", "/locations"), requests.map { it.path })
        assertEquals("r1", JSONObject(requests[1].body).getString("refresh_token"))
        assertEquals("Bearer new", requests[2].headers["Authorization"])
        waitFor { adapter.locationStore.count() == 0 }
        assertTrue(auth.single().isSuccessful)
        assertEquals("new", TSConfig.getInstance(app).auth().accessToken)
        assertEquals("r2", TSConfig.getInstance(app).auth().refreshToken)
        // Only the two /locations replies appear as http events; the refresh call is not reported
        // here, and the new tokens are persisted in config.
        assertEquals(listOf(401, 200), responses.map { it.status })
    }
}
