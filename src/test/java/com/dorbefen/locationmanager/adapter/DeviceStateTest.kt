/*
 * Robolectric tests that drive the location SDK through its Kotlin BGGeo API and the
 * BackgroundGeolocation adapter beneath it, and check how the SDK reacts to device state. They
 * cover permission requests answered by the permission Activity, activity recognition results,
 * provider, power-save and connectivity broadcasts, heartbeat timing, background-task limits and
 * sensor availability. Each test builds the app with TestSupport.app and then drops the SDK
 * singletons with restart, so the instances it gets are new for that test. Scheduled work runs
 * only when a test idles or advances the main looper through TestSupport, so each delay checked is
 * one the test steps through. Listeners are registered before ready and start, and the events they
 * collect are asserted as lists afterwards.
 */
package com.dorbefen.locationmanager.adapter

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.PowerManager
import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.TestSupport.fix
import com.dorbefen.locationmanager.activity.TSPermissionActivity
import com.dorbefen.locationmanager.adapter.callback.TSBackgroundTaskCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent
import com.dorbefen.locationmanager.event.HeartbeatEvent
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.PermissionStatus
import com.dorbefen.locationmanager.restart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import com.dorbefen.locationmanager.event.ActivityChangeEvent
import com.dorbefen.locationmanager.event.LocationEvent
import com.google.android.gms.location.DetectedActivity
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/**
 * Robolectric runs the Android framework on the JVM, and its shadows let the tests grant
 * permissions, toggle providers and add sensors.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class DeviceStateTest {

    private fun bgGeo(grant: Boolean = true): Pair<android.app.Application, BGGeo> {
        val app = TestSupport.app(grant = grant)
        // Restarting after the set-up means BGGeo.getInstance creates new singletons for this app
        // instead of reusing those left by an earlier test.
        restart()
        return app to BGGeo.getInstance(app)
    }

    /** Asks through the Kotlin API; the permission Activity answers [grant]. */
    private fun requestThroughActivity(app: android.app.Application, bg: BGGeo, grant: Boolean): PermissionStatus {
        // Dispatchers.Unconfined runs the coroutine on this thread up to its first suspension, so
        // the permission Activity has already been started when the next line looks for it. The
        // Deferred completes only once that Activity reports back.
        val result = CoroutineScope(Dispatchers.Unconfined).async { bg.authorization.requestPermission() }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(TSPermissionActivity::class.java.name, intent.component!!.className)
        // setup() takes the Activity through create, start and resume, as a real launch would,
        // before the result is delivered.
        val activity = Robolectric.buildActivity(TSPermissionActivity::class.java, intent).setup().get()
        // Granting on the shadow before the callback keeps the app's actual permission state in
        // step with the answer the Activity reports.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(TSPermissionActivity.REQUEST_CODE,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(answer))
        // The Activity is expected to finish itself once it has passed the answer on.
        assertTrue(activity.isFinishing)
        // getCompleted, which needs the experimental opt-in on the class, throws if the Deferred
        // is still pending. So the callback above must have resumed the request before returning.
        return result.getCompleted()
    }

    @Test
    fun permissionGrantedDeniedThenGrantedThroughTheActivity() = runBlocking {
        val (app, bg) = bgGeo()
        // This asks for foreground access only, and the permission is already granted, so
        // requestPermission returns directly inside runBlocking.
        TSConfig.getInstance(app).edit().apply { geo().setLocationAuthorizationRequest("WhenInUse") }.commit()
        assertEquals(PermissionStatus.WHEN_IN_USE, bg.authorization.requestPermission())

        val (app2, bg2) = bgGeo(grant = false)
        // The application object from the first half still holds both grants, and app(grant =
        // false) only skips granting. So they are denied explicitly here.
        shadowOf(app2).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(PermissionStatus.DENIED, requestThroughActivity(app2, bg2, grant = false))
        // After a denial, a retry that grants fine location alone yields WHEN_IN_USE.
        assertEquals(PermissionStatus.WHEN_IN_USE, requestThroughActivity(app2, bg2, grant = true))
        assertEquals(0, bg2.authorization.requestTemporaryFullAccuracy("purpose").value)
    }

    @Test
    fun alwaysAsksBackgroundLocationAfterItsRationale() = runBlocking {
        val (app, bg) = bgGeo()
        val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION
        TSConfig.getInstance(app).edit().apply {
            app().setBackgroundPermissionRationale(mapOf("title" to "Allow all the time?", "message" to "To track in the background",
                "positiveAction" to "Change", "negativeAction" to "Later"))
        }.commit()
        // The same BGGeo is asked twice: a refusal must leave it able to ask again.
        for (grant in listOf(false, true)) {
            val result = CoroutineScope(Dispatchers.Unconfined).async { bg.authorization.requestPermission() }
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(listOf(background), intent.getStringArrayExtra(TSPermissionActivity.EXTRA_PERMISSIONS)!!.toList())
            val activity = Robolectric.buildActivity(TSPermissionActivity::class.java, intent).setup().get()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Allow all the time?", shadowOf(dialog).title)
            assertEquals("To track in the background", shadowOf(dialog).message)
            assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            // The test expects the positive button to make the Activity request the permission.
            // Idling runs any main-looper work the click posted before lastRequestedPermission is
            // read.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            TestSupport.idle()
            assertEquals(listOf(background), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            if (grant) shadowOf(app).grantPermissions(background)
            val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(TSPermissionActivity.REQUEST_CODE, arrayOf(background), intArrayOf(answer))
            // A refusal still leaves foreground access, hence WHEN_IN_USE, while a grant upgrades
            // the result to ALWAYS.
            assertEquals(if (grant) PermissionStatus.ALWAYS else PermissionStatus.WHEN_IN_USE, result.getCompleted())
        }
    }

    @Test
    fun activityRecognitionEmitsConfidentChangesAndTriggersMotion() {
        val (app, _) = bgGeo()
        val adapter = BackgroundGeolocation.getInstance(app)
        val activities = mutableListOf<String>()
        val motion = mutableListOf<Boolean>()
        adapter.on(BackgroundGeolocation.EVENT_ACTIVITYCHANGE) {
            activities.add("${(it as ActivityChangeEvent).activityName} ${it.toJson().getInt("confidence")}")
        }
        adapter.on(BackgroundGeolocation.EVENT_MOTIONCHANGE) { motion.add((it as LocationEvent).isMoving) }
        // The stop timeout of 1 is what lets the later STILL reports end motion within the 80 s
        // the test advances.
        TSConfig.getInstance(app).edit().apply { activity().setTriggerActivities("in_vehicle").setMotionTriggerDelay(30_000); geo().setStopTimeout(1) }.commit()
        adapter.ready(Ok)
        adapter.start(Ok)
        TestSupport.feed(app, fix(45.0, -73.0))        // stationary
        TestSupport.detected(app, DetectedActivity.WALKING, 90)     // not a trigger here
        TestSupport.detected(app, DetectedActivity.IN_VEHICLE, 40)  // under the 75 % minimum
        assertEquals(listOf("walking 90"), activities)
        // in_vehicle at 90 starts the 30 s delay. Walking 10 s later replaces it, and a further 60
        // s brings no motion change.
        TestSupport.detected(app, DetectedActivity.IN_VEHICLE, 90)
        TestSupport.advance(Duration.ofSeconds(10))
        TestSupport.detected(app, DetectedActivity.WALKING, 80)     // cancels the trigger
        TestSupport.advance(Duration.ofSeconds(60))
        // The only motion change so far is the initial false, recorded before any trigger.
        assertEquals(listOf(false), motion)
        // A fresh trigger now runs uninterrupted. There is still no change at 29 s, and the switch
        // to moving comes by 31 s, which pins the delay between those two bounds.
        TestSupport.detected(app, DetectedActivity.IN_VEHICLE, 90)
        TestSupport.advance(Duration.ofSeconds(29))
        assertEquals(listOf(false), motion)
        TestSupport.advance(Duration.ofSeconds(2))
        assertEquals(listOf(false, true), motion)
        // Each reported change appears once, including in_vehicle again after walking, while the
        // 40 % reading never does.
        assertEquals(listOf("walking 90", "in_vehicle 90", "walking 80", "in_vehicle 90"), activities)
        // Four STILL reports 20 s apart span 80 s, and by the end of them motion is back to
        // stationary.
        repeat(4) {                                                  // still, reported every 20 s
            TestSupport.detected(app, DetectedActivity.STILL, 90)
            TestSupport.advance(Duration.ofSeconds(20))
        }
        assertEquals(listOf(false, true, false), motion)
    }

    @Test
    fun providerStateAndPlatformEventsWhileEnabled() = runBlocking {
        val (app, bg) = bgGeo()
        val adapter = BackgroundGeolocation.getInstance(app)
        val events = mutableListOf<Any>()
        for (name in listOf(BackgroundGeolocation.EVENT_PROVIDERCHANGE, BackgroundGeolocation.EVENT_CONNECTIVITYCHANGE,
                BackgroundGeolocation.EVENT_POWERSAVECHANGE)) adapter.on(name) { events.add(it) }
        bg.ready()
        bg.start()
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        @Suppress("DEPRECATION") app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // One idle delivers all three broadcasts, plus any work their receivers post, before the
        // state is read.
        TestSupport.idle()

        // With GPS off the state reports gps and enabled as false. The permission status stays
        // WHEN_IN_USE, from the grant TestSupport.app made.
        val state = bg.authorization.state
        assertFalse(state.gps)
        assertFalse(state.enabled)
        assertEquals(PermissionStatus.WHEN_IN_USE.value, state.status)
        assertEquals(0, state.accuracyAuthorization)
        // Provider changes may be reported more than once, so only the last one is checked.
        // Power-save and connectivity must each arrive exactly once.
        assertFalse(events.filterIsInstance<LocationProviderChangeEvent>().last().isGPSEnabled)
        assertTrue(events.filterIsInstance<PowerSaveModeChangeEvent>().single().isPowerSaveMode)
        assertEquals(1, events.filterIsInstance<ConnectivityChangeEvent>().size)
    }

    @Test
    fun heartbeatAfterItsIntervalAndNoneAfterStop() = runBlocking {
        val (ctx, bg) = bgGeo()
        val beats = mutableListOf<HeartbeatEvent>()
        BackgroundGeolocation.getInstance(ctx).on(BackgroundGeolocation.EVENT_HEARTBEAT) { beats.add(it as HeartbeatEvent) }
        // The block passed to ready sets the interval, so it is in the config before start.
        bg.ready { app.heartbeatInterval = 60.0 }
        bg.start()
        TestSupport.feed(ctx, fix(45.0, -73.0))
        TestSupport.advance(Duration.ofSeconds(61))
        assertEquals(45.0, beats.single().location.location.latitude, 0.0)
        bg.stop()
        TestSupport.advance(Duration.ofMinutes(5))
        assertEquals(1, beats.size)
    }

    @Test
    fun backgroundTaskStoppedAndOneCancelled() {
        val (app, bg) = bgGeo()
        var started = -1
        bg.app.startBackgroundTask { started = it }
        bg.app.stopBackgroundTask(started)
        val cancelled = mutableListOf<Int>()
        var second = -1
        BackgroundGeolocation.getInstance(app).startBackgroundTask(object : TSBackgroundTaskCallback {
            override fun onStart(taskId: Int) { second = taskId }
            override fun onCancel(taskId: Int) { cancelled.add(taskId) }
        })
        // The test expects task ids to be positive and to increase, so the second id is above the
        // first.
        assertTrue(started > 0 && second > started)
        TestSupport.advance(Duration.ofMillis(BackgroundGeolocation.BACKGROUND_TASK_LIMIT_MS + 1000))
        // The stopped task's id never reaches onCancel.
        assertEquals(listOf(second), cancelled)
    }

    @Test
    fun sensorsPresentAndAbsent() {
        val (app, bg) = bgGeo()
        assertFalse(bg.sensors.hasAccelerometer)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        assertTrue(bg.sensors.hasAccelerometer)
        assertTrue(bg.sensors.hasGyroscope)
        // Only the two added types count as present, so magnetometer and significant motion stay
        // absent.
        assertFalse(bg.sensors.hasMagnetometer)
        assertFalse(bg.sensors.hasSignificantMotion)
    }
}
