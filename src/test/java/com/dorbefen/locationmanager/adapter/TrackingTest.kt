package com.dorbefen.locationmanager.adapter

import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.TestSupport.fix
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.event.LocationEvent
import com.dorbefen.locationmanager.restart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** Calls that must succeed. */
object Ok : TSCallback {
    override fun onSuccess() {}
    override fun onFailure(error: String?) = throw AssertionError(error)
}

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val app = TestSupport.app()
    private lateinit var adapter: BackgroundGeolocation
    private val locations = mutableListOf<LocationEvent>()
    private val motion = mutableListOf<LocationEvent>()

    @Before
    fun setUp() {
        restart()
        adapter = BackgroundGeolocation.getInstance(app)
        adapter.onLocation(collect(locations))
        adapter.onMotionChange(collect(motion))
        TSConfig.getInstance(app).edit().apply { geo().setDistanceFilter(10f).setStationaryRadius(25) }.commit()
        adapter.ready(Ok)
    }

    private fun collect(into: MutableList<LocationEvent>) = object : TSLocationCallback {
        override fun onLocation(event: LocationEvent) { into.add(event) }
        override fun onError(code: Int?) {}
    }

    private fun startWithTrack() {
        adapter.start(Ok)
        TestSupport.feed(app, fix(45.0000, -73.0))   // first fix: stationary
        TestSupport.feed(app, fix(45.0010, -73.0))   // ~111 m: moving
        TestSupport.feed(app, fix(45.0020, -73.0))
        TestSupport.feed(app, fix(45.0030, -73.0))
    }

    @Test
    fun startTrackStoreAndStop() {
        val enabled = mutableListOf<Any>()
        adapter.on(BackgroundGeolocation.EVENT_ENABLEDCHANGE) { enabled.add(it) }
        startWithTrack()

        assertEquals(listOf(false, true), motion.map { it.isMoving })
        assertEquals(4, locations.size)
        val odometers = locations.map { it.odometer }
        assertEquals(0.0, odometers[0], 0.0)
        assertTrue("odometer grows: $odometers", odometers.zipWithNext().all { (a, b) -> b > a })
        assertTrue(odometers.last() in 200.0..340.0)
        assertEquals(odometers.last(), adapter.odometer, 0.001)
        assertTrue(TSConfig.getInstance(app).getEnabled() && TSConfig.getInstance(app).getIsMoving())
        val stored = adapter.locationStore.all
        assertEquals(locations.map { it.toJson().getString("uuid") }, stored.map { it.uuid })
        assertEquals("motionchange", stored[0].json.getString("event"))

        adapter.stop(Ok)
        TestSupport.feed(app, fix(45.0040, -73.0))
        assertEquals(4, locations.size)
        assertEquals(listOf<Any>(true, false), enabled)
        assertFalse(TSConfig.getInstance(app).getEnabled())
    }

    @Test
    fun fixWorseThanTheAccuracyThresholdIsRejected() {
        startWithTrack()
        val before = adapter.odometer
        TestSupport.feed(app, fix(45.0040, -73.0, accuracy = 500f))
        assertEquals(4, locations.size)
        assertEquals(before, adapter.odometer, 0.0)
    }

    @Test
    fun jumpIsCappedByThePolicy() {
        startWithTrack()
        val before = adapter.odometer
        TestSupport.feed(app, fix(45.1000, -73.0, seconds = 5))  // ~7.7 km in 5 s
        val added = adapter.odometer - before
        assertTrue("jump counted $added m", added > 0 && added < 100)
    }

    @Test
    fun persistModeNoneStoresNothing() {
        TSConfig.getInstance(app).edit().apply { persistence().setPersistMode(0) }.commit()
        startWithTrack()
        assertEquals(4, locations.size)
        assertEquals(0, adapter.locationStore.count())
    }

    @Test
    fun maxRecordsToPersistTrimsTheOldest() {
        TSConfig.getInstance(app).edit().apply { persistence().setMaxRecordsToPersist(2) }.commit()
        startWithTrack()
        assertEquals(locations.takeLast(2).map { it.toJson().getString("uuid") }, adapter.locationStore.all.map { it.uuid })
    }

    @Test
    fun recordsTakeExtrasTemplateAndOrder() {
        TSConfig.getInstance(app).edit().apply {
            persistence().setExtras(org.json.JSONObject().put("route", 7)).setLocationsOrderDirection("DESC")
                .setLocationTemplate("""{"lat": <%= latitude %>, "moving": <%= is_moving %>, "route": <%= extras %>}""")
        }.commit()
        startWithTrack()
        val stored = adapter.locationStore.all.map { it.json }
        assertEquals(listOf(45.003, 45.002, 45.001, 45.0), stored.map { it.getDouble("lat") })
        assertEquals(true, stored[0].getBoolean("moving"))
        assertEquals(7, stored[0].getJSONObject("route").getInt("route"))
    }

    @Test
    fun stationaryAgainAfterStopTimeout() {
        TSConfig.getInstance(app).edit().apply { geo().setStopTimeout(2) }.commit()
        startWithTrack()
        TestSupport.advance(Duration.ofMinutes(1))
        assertEquals(2, motion.size)
        TestSupport.advance(Duration.ofMinutes(2))
        assertEquals(listOf(false, true, false), motion.map { it.isMoving })
        assertFalse(TSConfig.getInstance(app).getIsMoving())
    }
}
