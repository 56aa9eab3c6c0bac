/*
 * Drives the BGGeo facade end to end in one test. Listeners are registered before ready, and the
 * ready block sets distanceFilter to 20 and stationaryRadius to 50. Fixes and an activity
 * detection are fed in, and the recorded events are compared. The location listener is then
 * removed, and the test checks state, odometer, and the enabled events from start and stop.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.TestSupport.fix
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.restart
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BGGeoTest {

    @Test
    fun readyStartListenRemoveStateStop() = runBlocking {
        val ctx = TestSupport.app()
        restart()
        val bg = BGGeo.getInstance(ctx)
        val locations = mutableListOf<LocationEvent>()
        val motion = mutableListOf<Boolean>()
        val activities = mutableListOf<String>()
        val enabled = mutableListOf<Boolean>()
        // Of the registrations, only onLocation's returned remover is kept; calling it detaches
        // that listener alone.
        val removeLocation = bg.onLocation { locations.add(it) }
        bg.onMotionChange { motion.add(it.isMoving) }
        bg.onActivityChange { activities.add(it.activity) }
        bg.onEnabledChange { enabled.add(it.enabled) }

        bg.ready { geolocation.distanceFilter = 20f; geolocation.stationaryRadius = 50 }
        bg.start()
        TestSupport.feed(ctx, fix(45.0, -73.0))
        TestSupport.feed(ctx, fix(45.002, -73.0))
        // The first fix reports stationary; the second, 0.002° of latitude (about 222 m) north, is
        // beyond the 50 m radius and reports moving.
        assertEquals(listOf(false, true), motion)
        // An IN_VEHICLE detection at confidence 90 is reported by its lowercase name.
        TestSupport.detected(ctx, com.google.android.gms.location.DetectedActivity.IN_VEHICLE, 90)
        assertEquals(listOf("in_vehicle"), activities)
        assertEquals(2, locations.size)
        assertEquals(45.002, locations.last().coords!!.latitude, 0.0)

        // Removing the listener stops delivery but not tracking, so the third fix still adds to
        // the odometer.
        removeLocation()
        TestSupport.feed(ctx, fix(45.004, -73.0))
        assertEquals(2, locations.size)

        val state = bg.state
        assertTrue("$state", state.enabled && state.isMoving)
        assertEquals(TrackingMode.LOCATION, state.trackingMode)
        // Three fixes span 0.004° of latitude, about 445 m, which is why the odometer exceeds 300.
        assertTrue("$state", state.odometer > 300)
        bg.stop()
        assertFalse(bg.state.enabled)
        assertEquals(listOf(true, false), enabled)
    }
}
