/*
 * Tests geofences end to end. GeofenceManager stores fences that outlive an adapter restart. In
 * geofence mode, fed fixes drive ENTER, DWELL and EXIT events, proximity-based geofenceschange
 * sets and stored records instead of location events. Other tests cover the accuracy threshold,
 * lookup, replacement and removal, and the initial-entry switch. In these coordinates, 0.01° of
 * latitude is about 1.1 km.
 */
package com.dorbefen.locationmanager.geofence

import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.TestSupport.fix
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.Ok
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.event.GeofenceEvent
import com.dorbefen.locationmanager.event.GeofencesChangeEvent
import com.dorbefen.locationmanager.kotlin.Geofence
import com.dorbefen.locationmanager.kotlin.GeofenceManager
import com.dorbefen.locationmanager.restart
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    private val app = TestSupport.app()
    private val manager = GeofenceManager(app)
    /**
     * Home notifies on dwell after 60 s of loitering and carries extras that must reach stored
     * records. Work lies 0.05°, about 5.6 km, north of it.
     */
    private val home = Geofence("home", 45.0, -73.0, 200f, notifyOnDwell = true, loiteringDelay = 60_000, extras = mapOf("kind" to "home"))
    private val work = Geofence("work", 45.05, -73.0, 200f)

    /**
     * Restarts before getInstance and readies the new adapter with Ok.
     */
    private fun adapter(): BackgroundGeolocation {
        restart()
        return BackgroundGeolocation.getInstance(app).also { it.ready(Ok) }
    }

    @Test
    fun geofenceModeEmitsEnterDwellExitAndChanges() = runBlocking {
        val adapter = adapter()
        manager.addAll(listOf(home, work))
        restart()  // survives a new adapter instance
        val bg = adapter()
        // Both fences outlive the restart and come back in insertion order.
        assertEquals(listOf("home", "work"), manager.getAll().map { it.identifier })
        val events = mutableListOf<String>()
        val changes = mutableListOf<GeofencesChangeEvent>()
        var locations = 0
        bg.on(BackgroundGeolocation.EVENT_GEOFENCE) { val e = it as GeofenceEvent; events.add("${e.geofence.identifier}:${e.action}") }
        bg.on(BackgroundGeolocation.EVENT_GEOFENCESCHANGE) { changes.add(it as GeofencesChangeEvent) }
        bg.on(BackgroundGeolocation.EVENT_LOCATION) { locations++ }
        // With a 3000 m proximity radius, only home (1.1 km away) is activated at 44.99, since
        // work is about 6.7 km off. At 45.06, work is 1.1 km away and home 6.7 km, so the two
        // swap.
        TSConfig.getInstance(app).edit().apply { geo().setGeofenceProximityRadius(3000).setGeofenceModeHighAccuracy(true) }.commit()

        bg.startGeofences(Ok)
        TestSupport.feed(app, fix(44.99, -73.0))       // 1.1 km south of home: outside
        TestSupport.feed(app, fix(45.0, -73.0))        // inside home
        // Two minutes exceed home's 60 s loitering delay, which produces DWELL.
        TestSupport.advance(Duration.ofMinutes(2))     // loiters
        TestSupport.feed(app, fix(45.01, -73.0))       // leaves home
        TestSupport.feed(app, fix(45.06, -73.0))       // far from home, near work

        assertEquals(listOf("home:ENTER", "home:DWELL", "home:EXIT"), events)
        // Geofence mode emits no location events, yet each transition is stored with its action
        // and home's extras.
        assertEquals(0, locations)
        assertEquals(listOf("home"), changes[0].activatedGeofences.map { it.identifier })
        assertEquals(listOf("work"), changes[1].activatedGeofences.map { it.identifier })
        assertEquals(listOf("home"), changes[1].deactivatedGeofences)
        val stored = bg.locationStore.all.map { it.json.getJSONObject("geofence") }
        assertEquals(listOf("ENTER", "DWELL", "EXIT"), stored.map { it.getString("action") })
        assertEquals("home", stored[0].getJSONObject("extras").getString("kind"))

        TestSupport.feed(app, fix(45.05, -73.0))        // inside work
        // At about 16.7 km from work, this fix still yields work's EXIT.
        TestSupport.feed(app, fix(45.2, -73.0))         // next fix beyond the proximity radius
        assertEquals(listOf("home:ENTER", "home:DWELL", "home:EXIT", "work:ENTER", "work:EXIT"), events)
    }

    @Test
    fun aFixWorseThanTheAccuracyThresholdTriggersNothing() = runBlocking {
        val bg = adapter()
        manager.add(home)
        val events = mutableListOf<Any>()
        bg.on(BackgroundGeolocation.EVENT_GEOFENCE) { events.add(it) }
        TSConfig.getInstance(app).edit().apply { geo().setGeofenceModeHighAccuracy(true) }.commit()
        bg.startGeofences(Ok)
        // The 500 m fix is ignored in geofence mode and again after start(), so no event and no
        // record appear.
        TestSupport.feed(app, fix(45.0, -73.0, accuracy = 500f))
        bg.start(Ok)
        TestSupport.feed(app, fix(45.0, -73.0, accuracy = 500f))
        assertEquals(listOf<Any>(), events)
        assertEquals(0, bg.locationStore.count())
    }

    @Test
    fun getRemoveAndReplace() = runBlocking {
        adapter()
        manager.addAll(listOf(home, work, Geofence("gym", 45.1, -73.0, 100f)))
        // get() throws a RuntimeException whose message names the unknown identifier.
        try {
            manager.get("nowhere")
            fail("unknown geofence must fail")
        } catch (e: RuntimeException) {
            assertTrue(e.message!!.contains("nowhere"))
        }
        // Adding an existing identifier replaces that fence, so the radius becomes 500 and the
        // count stays at 3.
        manager.add(Geofence("home", 46.0, -74.0, 500f))
        assertEquals(500f, manager.get("home").radius)
        assertEquals(3, manager.getAll().size)

        // removeAll with names removes only those fences; with no argument it clears them all.
        manager.removeAll(listOf("home", "gym"))
        assertEquals(listOf("work"), manager.getAll().map { it.identifier })
        assertFalse(manager.exists("home"))
        manager.add(home)
        manager.removeAll()
        assertEquals(emptyList<Geofence>(), manager.getAll())
    }

    @Test
    fun initialEntryOnAndOff() = runBlocking {
        for (initial in listOf(true, false)) {
            val bg = adapter()
            // Each round restarts the adapter and adds home again, which replaces it as shown
            // above. ENTER for a start inside home fires only when initial trigger entry is on.
            manager.add(home)
            TSConfig.getInstance(app).edit().apply { geo().setGeofenceInitialTriggerEntry(initial) }.commit()
            val events = mutableListOf<String>()
            bg.on(BackgroundGeolocation.EVENT_GEOFENCE) { events.add((it as GeofenceEvent).action) }
            bg.start(Ok)
            TestSupport.feed(app, fix(45.0, -73.0))
            assertEquals(if (initial) listOf("ENTER") else emptyList(), events)
            bg.stop(Ok)
        }
    }
}
