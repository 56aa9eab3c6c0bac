/*
 * Covers the scheduler and the tracking notification. adapter() resets the singletons, commits
 * schedule entries and a log level in one config edit, collects schedule events into schedule, and
 * readies. window builds daily entries relative to the current time, and TestSupport.advance moves
 * time past a window's edges to fire them. The notification tests read the shadow
 * NotificationManager under TrackingService.NOTIFICATION_ID after start and check its text,
 * channel, buttons and tap target.
 */
package com.dorbefen.locationmanager.scheduler

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.Ok
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.data.SQLQuery
import com.dorbefen.locationmanager.logger.TSLog
import com.dorbefen.locationmanager.restart
import com.dorbefen.locationmanager.service.TrackingService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ScheduleNotificationTest {
    private val app = TestSupport.app()
    private val schedule = mutableListOf<JSONObject>()

    private fun adapter(vararg entries: String): BackgroundGeolocation {
        restart()
        TSConfig.getInstance(app).edit().apply {
            app().setSchedule(entries.toList())
            // This log level is set alongside the schedule, and the first test reads the
            // skipped-entry message back from TSLog.
            logger().setLogLevel(5)
        }.commit()
        return BackgroundGeolocation.getInstance(app).also {
            it.on(BackgroundGeolocation.EVENT_SCHEDULE) { e -> schedule.add(e as JSONObject) }
            it.ready(Ok)
        }
    }

    /** "1-7 HH:mm-HH:mm" from [fromMin] to [toMin] minutes from now. */
    private fun window(fromMin: Int, toMin: Int, suffix: String = ""): String {
        // at() adds minutes to now and formats the result as 24-hour HH:mm in the US locale; at
        // 09:58, window(0, 61) gives "1-7 09:58-10:59".
        fun at(min: Int) = Calendar.getInstance().apply { add(Calendar.MINUTE, min) }
            .let { String.format(Locale.US, "%02d:%02d", it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }
        return "1-7 ${at(fromMin)}-${at(toMin)}$suffix".trim()
    }

    @Test
    fun windowOpenNowStartsAndItsEndStops() {
        // The invalid entry is skipped and logged. The valid window is already open, so starting
        // the schedule enables tracking at once and emits one enabled event.
        val adapter = adapter("not a schedule", window(0, 61))
        adapter.startSchedule(Ok)
        val config = TSConfig.getInstance(app)
        assertTrue(config.getSchedulerEnabled() && config.getEnabled())
        assertEquals(listOf(true), schedule.map { it.getBoolean("enabled") })
        assertTrue(TSLog.readLog(SQLQuery.create()).contains("Invalid schedule entry skipped: not a schedule"))

        // Sixty-two minutes passes the window's end at +61, so tracking stops and a second event
        // reports false.
        TestSupport.advance(Duration.ofMinutes(62))
        assertFalse(config.getEnabled())
        assertEquals(listOf(true, false), schedule.map { it.getBoolean("enabled") })
        adapter.stopSchedule(Ok)
        assertFalse(config.getSchedulerEnabled())
    }

    @Test
    fun datedWindowOpeningLaterStartsInGeofenceMode() {
        val start = Calendar.getInstance().apply { add(Calendar.MINUTE, 120) }
        val end = Calendar.getInstance().apply { add(Calendar.MINUTE, 180) }
        // %tF writes the date as yyyy-MM-dd and %tR writes HH:mm, giving a dated window from +120
        // to +180 minutes with the geofence suffix.
        val entry = String.format(Locale.US, "%tF %tR-%tR geofence", start, start, end)
        val adapter = adapter(entry)
        adapter.startSchedule(Ok)
        val config = TSConfig.getInstance(app)
        assertFalse(config.getEnabled())
        // The window has not opened yet, so nothing is enabled and no event is emitted.
        assertEquals(0, schedule.size)
        // Passing the start at +120 enables tracking; the geofence suffix shows as trackingMode 0
        // in both the config and the event.
        TestSupport.advance(Duration.ofMinutes(121))
        assertTrue(config.getEnabled())
        assertEquals(0, config.getTrackingMode())
        assertEquals(0, schedule.single().getInt("trackingMode"))
    }

    @Test
    fun notificationShownWhileEnabledWithItsButtons() {
        restart()
        TSConfig.getInstance(app).updateWithJSONObject(JSONObject(
            """{"notification": {"title": "Tracking on", "text": "Drive safe", "channelId": "trips", "actions": ["pause", "resume"]}}"""))
        val adapter = BackgroundGeolocation.getInstance(app)
        val actions = mutableListOf<Any>()
        adapter.on(BackgroundGeolocation.EVENT_NOTIFICATIONACTION) { actions.add(it) }
        adapter.ready(Ok)
        adapter.start(Ok)

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = manager.getNotification(TrackingService.NOTIFICATION_ID)
        val shown = shadowOf(notification)
        assertEquals("Tracking on", shown.contentTitle)
        assertEquals("Drive safe", shown.contentText)
        assertEquals("trips", notification.channelId)
        assertEquals(listOf("pause", "resume"), notification.actions.map { it.title.toString() })
        // Starting also launched TrackingService, which posts the notification.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // The second button's PendingIntent is sent, and idle() lets it be handled before the
        // action event is checked.
        notification.actions[1].actionIntent.send()
        TestSupport.idle()
        assertEquals(listOf<Any>("resume"), actions)

        adapter.stop(Ok)
        // Stopping removes the notification.
        assertNull(manager.getNotification(TrackingService.NOTIFICATION_ID))
    }

    @Test
    fun notificationTapOpensTapActivityMainActivityOrTheLaunchActivity() {
        restart()
        // A launcher activity is registered, so the default tap target resolves to it.
        val launcher = ComponentName(app, "app.Launcher")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val adapter = BackgroundGeolocation.getInstance(app).also { it.ready(Ok); it.start(Ok) }
        // Each JSON update is applied to the same config without a restart, then the posted
        // notification is read again; tapTarget is null when there is no content intent.
        fun shown(json: String) = TSConfig.getInstance(app).updateWithJSONObject(JSONObject(json)).let {
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(TrackingService.NOTIFICATION_ID)
        }
        fun tapTarget(json: String) = shown(json).contentIntent?.let { shadowOf(it).savedIntent.component!!.className }

        // The cases run in order, so "app.Tap" wins while mainActivity is already set, and
        // allowTap false removes the tap intent altogether.
        assertEquals("app.Launcher", tapTarget("{}"))
        assertEquals("app.Main", tapTarget("""{"mainActivity": "app.Main"}"""))
        assertEquals("app.Tap", tapTarget("""{"notification": {"tapActivity": "app.Tap"}}"""))
        assertNull(tapTarget("""{"notification": {"allowTap": false}}"""))
        assertEquals(Color.parseColor("#00FF00"), shown("""{"notification": {"color": "#00FF00"}}""").color)
        adapter.stop(Ok)
    }
}
