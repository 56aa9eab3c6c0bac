/*
 * Tests one-shot and watched position requests against fixes fed through TestSupport, checking
 * what reaches a callback and what lands in the location store. Each test builds a fresh adapter
 * with adapter(). The fixes and errors lists collect every delivered event and error code in
 * arrival order. The permission test goes through the same path with the grant withheld.
 */
package com.dorbefen.locationmanager.adapter

import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.TestSupport.fix
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.event.LocationEvent
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.restart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PositionTest {
    private val fixes = mutableListOf<LocationEvent>()
    private val errors = mutableListOf<Int?>()
    private val callback = object : TSLocationCallback {
        override fun onLocation(event: LocationEvent) { fixes.add(event) }
        override fun onError(code: Int?) { errors.add(code) }
    }

    /**
     * Calls restart() once the app exists and before getInstance, then readies the adapter with Ok
     * so that any failure throws. grant=false is how the permission test gets a denied error.
     */
    private fun adapter(grant: Boolean = true): Pair<android.app.Application, BackgroundGeolocation> {
        val app = TestSupport.app(grant = grant)
        restart()
        return app to BackgroundGeolocation.getInstance(app).also { it.ready(Ok) }
    }

    @Test
    fun currentPositionOdometerWatchAndPace() {
        val (app, adapter) = adapter()
        adapter.getCurrentPosition(TSCurrentPositionRequest.Builder(app).setCallback(callback).build())
        TestSupport.feed(app, fix(46.0, 7.0))
        assertEquals(46.0, fixes.single().location.latitude, 0.0)
        assertEquals(1, adapter.locationStore.count())

        // The fix fed after setOdometer lies about 111 m from the previous one, yet it reaches the
        // callback with exactly 1234.5, and the adapter reports the same value.
        adapter.setOdometer(1234.5, callback)
        TestSupport.feed(app, fix(46.001, 7.0))
        assertEquals(1234.5, fixes.last().odometer, 0.0)
        assertEquals(1234.5, adapter.odometer, 0.0)

        fixes.clear()
        // Both watches share one callback. Because the second watch replaces the first, each of
        // the two fixes appears once, and the fix fed after stopWatchPosition is not delivered.
        adapter.watchPosition(TSCurrentPositionRequest.Builder(app).setInterval(1000).build(), callback)
        adapter.watchPosition(TSCurrentPositionRequest.Builder(app).setInterval(1000).build(), callback)  // replaces the first
        TestSupport.feed(app, fix(46.002, 7.0))
        TestSupport.feed(app, fix(46.003, 7.0))
        adapter.stopWatchPosition(Ok)
        TestSupport.feed(app, fix(46.004, 7.0))
        assertEquals(listOf(46.002, 46.003), fixes.map { it.location.latitude })

        val motion = mutableListOf<LocationEvent>()
        adapter.onMotionChange(object : TSLocationCallback {
            override fun onLocation(event: LocationEvent) { motion.add(event) }
            override fun onError(code: Int?) {}
        })
        // With a motion listener attached, start plus one fix yields a stationary motionchange,
        // and changePace(true) then yields a moving one.
        adapter.start(Ok)
        TestSupport.feed(app, fix(46.005, 7.0))
        adapter.changePace(true, Ok)
        assertEquals(listOf(false, true), motion.map { it.isMoving })
    }

    @Test
    fun requestTimesOutAfterLocationTimeout() {
        val (app, adapter) = adapter()
        // With a 30 s location timeout, nothing is reported at 29 s and one timeout error is
        // reported by 31 s. A fix arriving after the timeout no longer reaches the request's
        // callback.
        com.dorbefen.locationmanager.config.TSConfig.getInstance(app).edit().apply { geo().setLocationTimeout(30) }.commit()
        adapter.getCurrentPosition(TSCurrentPositionRequest.Builder(app).setCallback(callback).build())
        TestSupport.advance(Duration.ofSeconds(29))
        assertEquals(emptyList<Int?>(), errors)
        TestSupport.advance(Duration.ofSeconds(2))
        assertEquals(listOf<Int?>(BackgroundGeolocation.LOCATION_ERROR_TIMEOUT), errors)
        TestSupport.feed(app, fix(46.0, 7.0))
        assertEquals(0, fixes.size)
    }

    @Test
    fun requestWithoutPermissionFails() {
        val (app, adapter) = adapter(grant = false)
        adapter.getCurrentPosition(TSCurrentPositionRequest.Builder(app).setCallback(callback).build())
        // Without permission, the denied error is reported at once, before any fix is fed or the
        // clock moves.
        assertEquals(listOf<Int?>(BackgroundGeolocation.LOCATION_ERROR_DENIED), errors)
    }
}
