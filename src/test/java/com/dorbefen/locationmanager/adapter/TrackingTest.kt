/*
 * Exercises tracking end to end: fed fixes pass the adapter's filters, become events in the
 * locations and motion lists, move the odometer and are stored as records. Config edits are
 * checked through the requests registered on the shadowed LocationManager. setUp readies a fresh
 * adapter with a 10 m distance filter before each test, and most tests build on the four-fix track
 * from startWithTrack().
 */
package com.dorbefen.locationmanager.adapter

import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.TestSupport.fix
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.event.LocationEvent
import com.dorbefen.locationmanager.location.filter.KalmanFilter
import com.dorbefen.locationmanager.location.filter.KalmanProfile
import com.dorbefen.locationmanager.location.filter.KalmanTuning
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy
import com.dorbefen.locationmanager.location.filter.LocationMetricsEngine
import com.dorbefen.locationmanager.restart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import android.content.Intent
import com.dorbefen.locationmanager.service.BootReceiver
import com.dorbefen.locationmanager.service.TrackingService
import android.location.LocationManager
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** Calls that must succeed. */
object Ok : TSCallback {
    override fun onSuccess() {}
    /**
     * Throwing turns any reported failure into a test failure. GeofenceTest imports this object,
     * and PositionTest uses it from the same package.
     */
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
        // Three steps of about 111 m make roughly 333 m. The odometer starts at 0 and rises on
        // every later fix, and the 200 to 340 m window leaves room for smoothing.
        assertTrue("odometer grows: $odometers", odometers.zipWithNext().all { (a, b) -> b > a })
        assertTrue(odometers.last() in 200.0..340.0)
        assertEquals(odometers.last(), adapter.odometer, 0.001)
        assertTrue(TSConfig.getInstance(app).getEnabled() && TSConfig.getInstance(app).getIsMoving())
        val stored = adapter.locationStore.all
        // Records carry the delivered events' uuids in the same order, and the first record is the
        // stationary motionchange.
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
    fun jumpIsDroppedOrCappedByThePolicy() {
        startWithTrack()
        val before = adapter.odometer
        // About 10.8 km in 5 s implies roughly 2160 m/s, so Conservative drops this fix. Under
        // Adjust below, the next jump is delivered but counts under 100 m.
        TSConfig.getInstance(app).edit().apply { geo().filter().setPolicy(LocationFilterPolicy.Conservative.id) }.commit()
        TestSupport.feed(app, fix(45.1000, -73.0, seconds = 5))  // ~10.8 km in 5 s
        assertEquals(4, locations.size)
        assertEquals(before, adapter.odometer, 0.0)
        TSConfig.getInstance(app).edit().apply { geo().filter().setPolicy(LocationFilterPolicy.Adjust.id) }.commit()
        TestSupport.feed(app, fix(45.2000, -73.0, seconds = 5))
        assertEquals(5, locations.size)
        val added = adapter.odometer - before
        assertTrue("jump counted $added m", added > 0 && added < 100)
    }

    @Test
    fun kalmanCovarianceAndRollingWindowResize() {
        val kalman = KalmanFilter(KalmanTuning.forProfile(KalmanProfile.Default))
        // With predicted variance P and R = 100, the gain is P/(P+100). The new covariance (1 -
        // gain)·P therefore equals 100/(P+100)·P, which is the value asserted.
        val predicted = kalman.errorCovariance + kalman.processNoise
        kalman.process(10.0, 10.0)                                  // R = 10² = 100
        assertEquals(100.0 / (predicted + 100.0) * predicted, kalman.errorCovariance, 1e-9)

        // Pushing 1 to 7 into five slots keeps 3 to 7. Shrinking to three keeps 5, 6 and 7 (sum
        // 18), and pushing 8 evicts 5 for a sum of 21.
        val engine = LocationMetricsEngine(config.geo().filter)     // window of 5
        for (d in 1..7) engine.pushSample(d.toDouble(), d.toDouble(), 0.0)
        edit { geo().filter().setRollingWindow(3) }
        engine.applyConfig(config.geo().filter)
        assertEquals(5.0 + 6 + 7, engine.ringEffectiveSum, 1e-9)
        engine.pushSample(8.0, 8.0, 0.0)
        assertEquals(6.0 + 7 + 8, engine.ringEffectiveSum, 1e-9)
    }

    @Test
    fun odometerCountsFromTheLastCountedFixOnceEach() {
        TSConfig.getInstance(app).edit().apply { geo().filter().setOdometerUseKalmanFilter(false) }.commit()
        adapter.start(Ok)
        // The six fixes at 5 m accuracy lie 0.001° apart, so five steps of about 111.2 m make
        // about 556 m. The 50 m fix adds no detour, and the stretch from 45.5020 to 45.5030 counts
        // once.
        for (lat in listOf(45.5000, 45.5010, 45.5020, 45.5025, 45.5030, 45.5040, 45.5050)) {
            val odd = lat == 45.5025  // 300 m aside, too coarse for the odometer
            TestSupport.feed(app, fix(lat, if (odd) -73.5660 else -73.5700, accuracy = if (odd) 50f else 5f))
        }
        assertEquals(556.0, adapter.odometer, 1.0)
        // Each of the five counted steps contributes 5² = 25 to the variance, giving an error of
        // about 11.18 m.
        assertEquals(Math.sqrt(5 * 25.0), locations.last().odometerError, 0.01)
    }

    @Test
    fun aNewStartDoesNotCountTheGap() {
        startWithTrack()
        adapter.stop(Ok)
        val before = adapter.odometer
        adapter.start(Ok)
        // The gap between sessions is not counted, so both the adapter and the new event keep the
        // earlier odometer.
        TestSupport.feed(app, fix(45.1000, -73.0, seconds = 600))  // ~10.8 km on
        assertEquals(before, adapter.odometer, 0.0)
        assertEquals(before, locations.last().odometer, 0.0)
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
        // With a cap of 2, only the newest two of the four records remain.
        TSConfig.getInstance(app).edit().apply { persistence().setMaxRecordsToPersist(2) }.commit()
        startWithTrack()
        assertEquals(locations.takeLast(2).map { it.toJson().getString("uuid") }, adapter.locationStore.all.map { it.uuid })
    }

    @Test
    fun recordsTakeExtrasTemplateAndOrder() {
        // The template renders latitude, is_moving and the extras object for each record. DESC
        // returns records newest first, so stored[0] is the moving 45.003 fix.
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
        // One minute in there is no stationary event yet. By three minutes it has fired and the
        // persisted moving flag is cleared.
        TSConfig.getInstance(app).edit().apply { geo().setStopTimeout(2) }.commit()
        startWithTrack()
        TestSupport.advance(Duration.ofMinutes(1))
        assertEquals(2, motion.size)
        TestSupport.advance(Duration.ofMinutes(2))
        assertEquals(listOf(false, true, false), motion.map { it.isMoving })
        assertFalse(TSConfig.getInstance(app).getIsMoving())
    }

    @Test
    fun taskRemovalStopsTrackingOnlyWithStopOnTerminate() {
        adapter.start(Ok)
        // onTaskRemoved reads stopOnTerminate at call time. The same service therefore first keeps
        // tracking enabled and then, after the edit, disables it.
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        edit { app().setStopOnTerminate(false) }
        service.onTaskRemoved(Intent())
        assertTrue(config.getEnabled())
        edit { app().setStopOnTerminate(true) }
        service.onTaskRemoved(Intent())
        assertFalse(config.getEnabled())
    }

    @Test
    fun afterTaskRemovalEventsGoToTheHeadlessService() {
        edit { app().setStopOnTerminate(false).setEnableHeadless(true).setHeadlessJobService("app.Headless") }
        // Each call drains the started-service queue, so the second call sees only intents sent
        // after task removal, filtered to the headless class.
        fun headless() = generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == "app.Headless" }.toList()
        adapter.start(Ok)
        TestSupport.feed(app, fix(45.0000, -73.0))
        assertEquals(0, headless().size)
        Robolectric.buildService(TrackingService::class.java).create().get().onTaskRemoved(Intent())
        TestSupport.feed(app, fix(45.0010, -73.0))
        val sent = headless()
        assertEquals(listOf("location", "motionchange"), sent.map { it.getStringExtra(BackgroundGeolocation.EXTRA_HEADLESS_EVENT) })
        val params = org.json.JSONObject(sent[0].getStringExtra(BackgroundGeolocation.EXTRA_HEADLESS_PARAMS)!!)
        assertEquals(45.001, params.getJSONObject("coords").getDouble("latitude"), 0.0)
    }

    @Test
    fun bootResumesEnabledTrackingOnlyWithStartOnBoot() {
        val locationManager = app.getSystemService(LocationManager::class.java)!!
        adapter.startGeofences(Ok)
        for (onBoot in listOf(false, true)) {
            // Each round clears the listeners before restart(). After the boot broadcast, the
            // reboot flag and one network request appear only when startOnBoot is true.
            shadowOf(locationManager).requestLocationUpdateListeners.forEach { locationManager.removeUpdates(it) }  // the process ends
            restart()
            edit { app().setStartOnBoot(onBoot) }
            BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
            assertEquals(onBoot, config.getDidDeviceReboot())
            assertEquals(if (onBoot) 1 else 0, shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size)
        }
    }

    // --- the tracking options, seen through the host's location service, the records and the enabled state ---

    private val config get() = TSConfig.getInstance(app)

    private fun edit(block: com.dorbefen.locationmanager.config.edit.Editor.() -> Unit) = config.edit().apply(block).commit()

    /**
     * single() throws unless exactly one request is registered for the provider, so each call also
     * asserts that there is no duplicate.
     */
    private fun request(provider: String = LocationManager.GPS_PROVIDER) =
        shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(provider).single()

    @Test
    fun requestTakesAccuracyIntervalsAndGeofenceMode() {
        // Accuracy 102 lands on the network provider with quality 102. The intervals, the defer
        // time and the 10 m distance filter map onto the request's fields.
        edit { geo().setDesiredAccuracy(102).setLocationUpdateInterval(5000).setFastestLocationUpdateInterval(500).setDeferTime(30_000) }
        adapter.start(Ok)
        request(LocationManager.NETWORK_PROVIDER).apply {
            assertEquals(102, quality)
            assertEquals(5000L, intervalMillis)
            assertEquals(500L, minUpdateIntervalMillis)
            assertEquals(30_000L, maxUpdateDelayMillis)
            assertEquals(10f, minUpdateDistanceMeters)
        }
        // Edits made after start reshape the live request: 105 moves it to the passive provider at
        // quality 104, and 100 moves it to GPS at 100.
        edit { geo().setDesiredAccuracy(105) }
        assertEquals(104, request(LocationManager.PASSIVE_PROVIDER).quality)
        edit { geo().setDesiredAccuracy(100) }
        assertEquals(100, request().quality)

        // Geofence mode uses the network provider at 104 until geofenceModeHighAccuracy moves it
        // to GPS at 100.
        adapter.startGeofences(Ok)
        assertEquals(104, request(LocationManager.NETWORK_PROVIDER).quality)
        edit { geo().setGeofenceModeHighAccuracy(true) }
        assertEquals(100, request().quality)
    }

    @Test
    fun movingStretchesTheDistanceFilterBySpeed() {
        startWithTrack()
        assertEquals(10f, request().minUpdateDistanceMeters)
        // At 20 m/s the minimum distance grows from 10 m to 50 m, and disabling elasticity
        // restores 10 m.
        TestSupport.feed(app, fix(45.0040, -73.0).apply { speed = 20f })
        assertEquals(50f, request().minUpdateDistanceMeters)
        edit { geo().setDisableElasticity(true) }
        assertEquals(10f, request().minUpdateDistanceMeters)
    }

    @Test
    fun identicalLocationIsRecordedOnlyWhenAllowed() {
        startWithTrack()
        TestSupport.feed(app, fix(45.0030, -73.0))
        assertEquals(4, locations.size)
        edit { geo().setAllowIdenticalLocations(true) }
        TestSupport.feed(app, fix(45.0030, -73.0))
        assertEquals(5, locations.size)
    }

    @Test
    fun timestampMetaWhenEnabled() {
        // The meta carries the fix's time, its elapsed-realtime nanoseconds converted to
        // milliseconds, and a system time within a minute of now.
        edit { geo().setEnableTimestampMeta(true) }
        adapter.start(Ok)
        val location = fix(45.0, -73.0)
        TestSupport.feed(app, location)
        val meta = locations.single().toJson().getJSONObject("timestampMeta")
        assertEquals(location.time, meta.getLong("time"))
        assertEquals(location.elapsedRealtimeNanos / 1_000_000, meta.getLong("elapsedRealtime"))
        assertTrue(Math.abs(System.currentTimeMillis() - meta.getLong("systemTime")) < 60_000)
    }

    @Test
    fun stopAfterElapsedMinutes() {
        edit { geo().setStopAfterElapsedMinutes(30) }
        adapter.start(Ok)
        TestSupport.advance(Duration.ofMinutes(29))
        assertTrue(config.getEnabled())
        TestSupport.advance(Duration.ofMinutes(2))
        assertFalse(config.getEnabled())
    }

    @Test
    fun disableStopDetectionStaysMovingUntilChangePace() {
        // Ten minutes bring no stationary event; only changePace(false) ends the moving state.
        edit { activity().setDisableStopDetection(true) }
        startWithTrack()
        TestSupport.advance(Duration.ofMinutes(10))
        assertEquals(listOf(false, true), motion.map { it.isMoving })
        adapter.changePace(false, Ok)
        assertEquals(listOf(false, true, false), motion.map { it.isMoving })
    }

    @Test
    fun stopOnStationaryStopsWhenMotionStops() {
        // The stationary event that follows the 2-minute stop timeout also disables tracking.
        edit { activity().setStopOnStationary(true); geo().setStopTimeout(2) }
        startWithTrack()
        assertTrue(config.getEnabled())
        TestSupport.advance(Duration.ofMinutes(3))
        assertEquals(listOf(false, true, false), motion.map { it.isMoving })
        assertFalse(config.getEnabled())
    }

    @Test
    fun providerChangeStoresARecordUnlessDisabled() {
        startWithTrack()
        // The broadcast is handled after idle() and stores a fifth record of type providerchange
        // with gps true. Once the record is disabled, a second broadcast stores nothing.
        app.sendBroadcast(android.content.Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        TestSupport.idle()
        val last = adapter.locationStore.all.last().json
        assertEquals(5, adapter.locationStore.count())
        assertEquals("providerchange", last.getString("event"))
        assertTrue(last.getJSONObject("provider").getBoolean("gps"))
        edit { persistence().setDisableProviderChangeRecord(true) }
        app.sendBroadcast(android.content.Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        TestSupport.idle()
        assertEquals(5, adapter.locationStore.count())
    }
}
