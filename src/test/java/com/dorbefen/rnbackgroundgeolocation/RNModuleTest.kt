package com.dorbefen.rnbackgroundgeolocation

import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.TestSupport.fix
import com.dorbefen.locationmanager.restart
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import examples.HostPromise
import examples.HostReactContext
import examples.ShadowArguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
class RNModuleTest {

    @Test
    fun readyStartEventsLocationsAndARejectedPromise() {
        val app = TestSupport.app()
        restart()
        val events = mutableListOf<Pair<String, Any?>>()
        val module = RNBackgroundGeolocationPackage().createNativeModules(HostReactContext(app) { n, d -> events.add(n to d) })
            .single() as RNBackgroundGeolocationModule
        assertEquals("RNBackgroundGeolocation", module.name)

        val ready = HostPromise()
        module.ready(JavaOnlyMap.of("distanceFilter", 5.0, "geolocation", JavaOnlyMap.of("stationaryRadius", 50.0)), ready)
        assertEquals(5.0, ((ready.value as JavaOnlyMap).getMap("geolocation")!!).getDouble("distanceFilter"), 0.0)
        module.addListener("location")
        val started = HostPromise().also { module.start(it) }
        assertEquals(null, started.error)
        assertTrue((started.value as JavaOnlyMap).getBoolean("enabled"))
        TestSupport.feed(app, fix(45.0, -73.0))
        TestSupport.feed(app, fix(45.002, -73.0))

        val locations = events.filter { it.first == "location" }.map { it.second as JavaOnlyMap }
        assertEquals(2, locations.size)
        assertEquals(45.002, locations[1].getMap("coords")!!.getDouble("latitude"), 0.0)
        assertTrue(locations[1].getBoolean("is_moving"))

        val stored = HostPromise().also { module.getLocations(it) }.value as JavaOnlyArray
        assertEquals(locations.map { it.getString("uuid") }, (0 until stored.size()).map { stored.getMap(it).getString("uuid") })
        assertEquals(2, HostPromise().also { module.getCount(it) }.value)

        module.removeListeners(1.0)
        TestSupport.feed(app, fix(45.004, -73.0))
        assertEquals(2, events.count { it.first == "location" })

        val missing = HostPromise().also { module.getGeofence("nowhere", it) }
        assertTrue(missing.error!!, missing.error!!.contains("Geofence not found: nowhere"))
    }
}
