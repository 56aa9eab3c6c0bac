/*
 * Tests the React Native bridge module on Robolectric. Shadows stand in for Arguments and the
 * JavaOnly collections. HostReactContext records each emitted name and data pair, and HostPromise
 * captures a resolved value or an error message. Each test builds the module through the package's
 * createNativeModules().single() and readies it with a map. Assertions then read promise values
 * and recorded events, and for the headless path, the started services and the running JS task.
 */
package com.dorbefen.rnbackgroundgeolocation

import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.TestSupport.fix
import com.dorbefen.locationmanager.restart
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import examples.HostPromise
import examples.HostReactContext
import examples.ShadowArguments
import examples.ShadowJavaOnlyArray
import examples.ShadowJavaOnlyMap
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.service.TrackingService
import com.facebook.react.jstasks.HeadlessJsTaskContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, ShadowJavaOnlyMap::class, ShadowJavaOnlyArray::class], instrumentedPackages = ["com.facebook.react.bridge"])
class RNModuleTest {

    @Test
    fun headlessServiceRunsTheJsTaskWithTheEventAndFinishHeadlessTaskEndsIt() {
        val app = TestSupport.app()
        restart()
        val tasks = mutableListOf<Pair<String, Any?>>()
        val context = HostReactContext(app) { n, d -> tasks.add(n to d) }
        val module = RNBackgroundGeolocationPackage().createNativeModules(context).single() as RNBackgroundGeolocationModule
        // stopOnTerminate false with enableHeadless names the headless service, so events after
        // task removal are routed to it.
        module.ready(JavaOnlyMap.of("stopOnTerminate", false, "enableHeadless", true,
            "headlessJobService", RNBackgroundGeolocationHeadlessTaskService::class.java.name), HostPromise())
        module.start(HostPromise())
        // onTaskRemoved removes the app's task, so the next fix goes through the headless path.
        Robolectric.buildService(TrackingService::class.java).create().get().onTaskRemoved(Intent())
        TestSupport.feed(app, fix(45.0, -73.0))

        // Started services are drained until one targets the headless service; first() throws if
        // the sequence runs out without a match.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == RNBackgroundGeolocationHeadlessTaskService::class.java.name }
        // The intent is turned into a task config, and starting it calls the context's callback
        // once with the task key and the event data.
        val config = RNBackgroundGeolocationHeadlessTaskService().getTaskConfig(intent)!!
        val running = HeadlessJsTaskContext.getInstance(context)
        val taskId = running.startTask(config)
        val (key, data) = tasks.single()
        assertEquals(RNBackgroundGeolocationHeadlessTaskService.TASK_KEY, key)
        assertEquals("location", (data as JavaOnlyMap).getString("name"))
        assertEquals(45.0, data.getMap("params")!!.getMap("coords")!!.getDouble("latitude"), 0.0)

        // The task id is passed as a Double, the JS number type, and finishing it ends the running
        // task.
        module.finishHeadlessTask(taskId.toDouble(), HostPromise())
        assertFalse(running.isTaskRunning(taskId))
    }

    @Test
    fun nestedMapsAndArraysAndTheSettingsScreens() {
        val app = TestSupport.app()
        restart()
        val module = RNBackgroundGeolocationPackage().createNativeModules(HostReactContext(app) { _, _ -> }).single() as RNBackgroundGeolocationModule
        // A nested geolocation map sets distanceFilter, which reads back as 33f.
        module.ready(JavaOnlyMap.of("geolocation", JavaOnlyMap.of("distanceFilter", 33.0)), HostPromise())
        assertEquals(33f, TSConfig.getInstance(app).geo().distanceFilter)
        val added = HostPromise().also {
            // Two geofences are added, one with nested extras; getGeofences returns them in the
            // order added, with the extras intact.
            module.addGeofences(JavaOnlyArray.of(
                JavaOnlyMap.of("identifier", "home", "latitude", 45.0, "longitude", -73.0, "radius", 200.0, "extras", JavaOnlyMap.of("kind", "home")),
                JavaOnlyMap.of("identifier", "work", "latitude", 45.1, "longitude", -73.0, "radius", 100.0)), it)
        }
        assertEquals(null, added.error)
        val geofences = HostPromise().also { module.getGeofences(it) }.value as JavaOnlyArray
        assertEquals(listOf("home", "work"), (0 until geofences.size()).map { geofences.getMap(it).getString("identifier") })
        assertEquals("home", geofences.getMap(0).getMap("extras")!!.getString("kind"))

        // A settings activity is registered for the battery-optimization action with
        // CATEGORY_DEFAULT, so that intent resolves.
        val battery = ComponentName(app, "settings.Battery")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(battery)
            addIntentFilterForActivity(battery, IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val screen = JavaOnlyMap.of("action", "IGNORE_BATTERY_OPTIMIZATIONS")
        // A known screen resolves to a map with its action and the device manufacturer; the
        // unknown AUTO_START is rejected with an error naming it.
        val settings = HostPromise().also { module.requestSettings(screen, it) }.value as JavaOnlyMap
        assertEquals("IGNORE_BATTERY_OPTIMIZATIONS", settings.getString("action"))
        assertEquals(Build.MANUFACTURER, settings.getString("manufacturer"))
        val unknown = HostPromise().also { module.requestSettings(JavaOnlyMap.of("action", "AUTO_START"), it) }
        assertTrue(unknown.error!!.contains("AUTO_START"))
        module.showSettings(screen, HostPromise())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started.action)
        // The settings activity is started with FLAG_ACTIVITY_NEW_TASK, as is needed when starting
        // an activity from outside an Activity.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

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
        // The top-level distanceFilter of 5 is read back nested under geolocation in the resolved
        // state.
        assertEquals(5.0, ((ready.value as JavaOnlyMap).getMap("geolocation")!!).getDouble("distanceFilter"), 0.0)
        // Location events are emitted only after a listener is registered for them.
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
        // The stored locations carry the same uuids in the same order as the emitted events.
        assertEquals(locations.map { it.getString("uuid") }, (0 until stored.size()).map { stored.getMap(it).getString("uuid") })
        assertEquals(2, HostPromise().also { module.getCount(it) }.value)

        // Removing the one listener stops emission, so the third fix adds no location event.
        module.removeListeners(1.0)
        TestSupport.feed(app, fix(45.004, -73.0))
        assertEquals(2, events.count { it.first == "location" })

        val missing = HostPromise().also { module.getGeofence("nowhere", it) }
        // A lookup for an identifier that was never added rejects with a message naming it.
        assertTrue(missing.error!!, missing.error!!.contains("Geofence not found: nowhere"))
    }
}
