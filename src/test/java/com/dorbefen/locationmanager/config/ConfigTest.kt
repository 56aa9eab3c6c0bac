/*
 * Checks that configuration edits made through the Kotlin Config facade, the TSConfig editor or
 * JSON updates are persisted, clamped or rejected against their spec, merged into nested sections,
 * and exported with secrets redacted. The first test reads back only after restart(), so its
 * values must outlive the earlier instance.
 */
package com.dorbefen.locationmanager.config

import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.config.meta.FieldIndex
import com.dorbefen.locationmanager.config.meta.SpecIndex
import com.dorbefen.locationmanager.kotlin.config.Config
import com.dorbefen.locationmanager.kotlin.config.LogLevel
import com.dorbefen.locationmanager.kotlin.config.PersistMode
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy
import com.dorbefen.locationmanager.restart
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {

    @Test
    fun editsSurviveANewInstanceAndExport() {
        val ctx = TestSupport.app()
        // One edit block sets fields across several sections, and nothing is read back until after
        // restart().
        Config(ctx).edit {
            geolocation.distanceFilter = 25f
            geolocation.filter.maxImpliedSpeed = 40.0
            http.url = "http://127.0.0.1:9/locations"
            http.params = mapOf("device" to "d1")
            persistence.persistMode = PersistMode.LOCATION
            app.heartbeatInterval = 60.0
            app.notification.title = "Tracking"
            authorization.accessToken = "secret-access-token"
            authorization.refreshToken = "r-12345"
            logger.logLevel = LogLevel.DEBUG
        }
        restart()

        val config = Config(ctx)
        assertEquals(25f, config.geolocation.distanceFilter)
        assertEquals(40.0, config.geolocation.filter.maxImpliedSpeed, 0.0)
        assertEquals("http://127.0.0.1:9/locations", config.http.url)
        assertEquals(mapOf("device" to "d1"), config.http.params)
        assertEquals(PersistMode.LOCATION, config.persistence.persistMode)
        assertEquals(60.0, config.app.heartbeatInterval, 0.0)
        assertEquals("Tracking", config.app.notification.title)
        assertEquals("secret-access-token", config.authorization.accessToken)
        assertEquals(LogLevel.DEBUG, config.logger.logLevel)
        // Since config was written before, the instance no longer reports a first boot.
        assertTrue(!config.isFirstBoot())

        val dict = config.toDictionary()
        // toDictionary nests sections as maps and hands the float filter back as a Number. It
        // reports enabled as false and trackingMode as 1.
        assertEquals(25.0, ((dict["geolocation"] as Map<*, *>)["distanceFilter"] as Number).toDouble(), 0.0)
        assertEquals(false, dict["enabled"])
        assertEquals(1, dict["trackingMode"])
        val json = JSONObject(config.toJson())
        assertEquals("Tracking", json.getJSONObject("app").getJSONObject("notification").getString("title"))
        // With redaction on, the access token keeps its first five characters followed by three
        // mask characters, while the refresh token becomes the mask alone.
        val redacted = TSConfig.getInstance(ctx).toJson(true)
        assertEquals("secre✱✱✱", redacted.getJSONObject("authorization").getString("accessToken"))
        assertEquals("✱✱✱", redacted.getJSONObject("authorization").getString("refreshToken"))

        // reset() restores the defaults of 10 m and PersistMode.ALL.
        config.reset()
        assertEquals(10f, config.geolocation.distanceFilter)
        assertEquals(PersistMode.ALL, config.persistence.persistMode)
    }

    @Test
    fun valuesOutsideTheirSpec() {
        val config = TSConfig.getInstance(TestSupport.app())
        config.edit().apply {
            geo().setStationaryRadius(5)          // below its minimum of 25
            logger().setLogLevel(9)               // not oneOf 0..5
        }.commit()
        // Out-of-spec values are clamped or dropped: radius 5 is raised to 25, log level 9 falls
        // back to 0, the non-numeric "far" leaves 10 in place, and 9999 is capped at 1440.
        config.updateWithJSONObject(JSONObject("""{"distanceFilter": "far", "geolocation": {"stopTimeout": 9999}}"""))
        assertEquals(25, config.geo().stationaryRadius)
        assertEquals(0, config.logger().logLevel)
        assertEquals(10f, config.geo().distanceFilter)
        assertEquals(1440L, config.geo().stopTimeout)
        assertEquals(150, SpecIndex.build(FieldIndex.get()).validate("stationaryRadius", 5).value)  // its default
    }

    @Test
    fun partialNotificationKeepsItsOtherFieldsAndExpiresInMilliseconds() {
        val config = TSConfig.getInstance(TestSupport.app())
        // The first update uses a top-level notification key and the second the nested
        // app.notification path. The second sets only the title, so text B survives.
        config.updateWithJSONObject(JSONObject("""{"notification": {"title": "A", "text": "B"}}"""))
        config.updateWithJSONObject(JSONObject("""{"app": {"notification": {"title": "C"}}}"""))
        assertEquals("C", config.app().notification.title)
        assertEquals("B", config.app().notification.text)

        // expires given as a Long and expires given as a numeric string both end up as a Long.
        config.edit().apply { auth().setAuthorization(mapOf("accessToken" to "t", "expires" to 1765000000000L)) }.commit()
        assertEquals(1765000000000L, config.auth().expires)
        config.edit().apply { auth().setAuthorization(mapOf("expires" to "1765000000001")) }.commit()
        assertEquals(1765000000001L, config.auth().expires)
    }

    @Test
    fun desiredAccuracyWithCoreLocationValues() {
        // The starting filter policy is Conservative.
        val config = TSConfig.getInstance(TestSupport.app(sparse = false))
        assertEquals(LocationFilterPolicy.Conservative.id, config.geo().filter.policy)

        // High accuracy keeps the filter policy.
        config.edit().apply { geo().setUseCLLocationAccuracy(true).setDesiredAccuracy(-1) }.commit()
        assertEquals(-1, config.geo().desiredAccuracy)
        // The raw value -1 is stored as given, while androidDesiredAccuracy reports 100.
        assertEquals(100, config.geo().androidDesiredAccuracy())
        assertEquals(LocationFilterPolicy.Conservative.id, config.geo().filter.policy)

        // 1000 m reads as low power and switches the filter to pass-through.
        config.edit().apply { geo().setDesiredAccuracy(1000) }.commit()
        // For 1000, androidDesiredAccuracy becomes 104.
        assertEquals(104, config.geo().androidDesiredAccuracy())
        assertEquals(LocationFilterPolicy.PassThrough.id, config.geo().filter.policy)

        // An explicit filter wins over the switch.
        config.edit().apply {
            geo().setDesiredAccuracy(3000)
            geo().filter().setPolicy(LocationFilterPolicy.Adjust.id)
        }.commit()
        // Both edits commit in one block; 3000 maps to 105.
        assertEquals(105, config.geo().androidDesiredAccuracy())
        assertEquals(LocationFilterPolicy.Adjust.id, config.geo().filter.policy)
    }
}
