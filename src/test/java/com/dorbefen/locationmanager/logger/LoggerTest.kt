/*
 * Tests the Kotlin Logger obtained from BGGeo. setUp resets the singletons and sets the INFO
 * level, so every test starts from the same filter. Tests write through the level methods and
 * through direct inserts into the log table, then read back with getLog and compare lines.
 * Uploading is checked against a Recorder, and emailing against an activity with the log file
 * provider registered.
 */
package com.dorbefen.locationmanager.logger

import android.app.Activity
import android.content.Intent
import android.media.ToneGenerator
import android.net.Uri
import com.dorbefen.locationmanager.Recorder
import com.dorbefen.locationmanager.TestSupport
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.Logger
import com.dorbefen.locationmanager.kotlin.config.LogLevel
import com.dorbefen.locationmanager.restart
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val app = TestSupport.app()
    private lateinit var logger: Logger

    @Before
    fun setUp() {
        restart()
        logger = BGGeo.getInstance(app).logger
        logger.logLevel = LogLevel.INFO
    }

    /**
     * Drops blank lines and cuts the first two space-separated tokens, so a line such as "X Y INFO
     * i1" becomes "INFO i1", and an empty log gives an empty list.
     */
    private fun lines(log: String) = log.lines().filter { it.isNotBlank() }.map { it.substringAfter(' ').substringAfter(' ') }

    @Test
    fun writesAtLevelsAndReadsFilteredOrderedLimited() = runBlocking {
        logger.debug("d1")
        logger.info("i1")
        logger.warn("w1")
        logger.error("e1")
        // The debug line is filtered out at INFO, and the default read returns the rest oldest
        // first.
        assertEquals(listOf("INFO i1", "WARN w1", "ERROR e1"), lines(logger.getLog()))
        // Descending order with limit 2 yields just the two newest entries.
        assertEquals(listOf("ERROR e1", "WARN w1"), lines(logger.getLog(order = Logger.ORDER_DESC, limit = 2)))
        // A start time one minute in the future excludes every entry.
        assertEquals(emptyList<String>(), lines(logger.getLog(start = System.currentTimeMillis() + 60_000)))

        // OFF suppresses even errors; raising the level to DEBUG then admits the debug line after
        // the earlier three.
        logger.logLevel = LogLevel.OFF
        logger.error("e2")
        logger.logLevel = LogLevel.DEBUG
        logger.debug("d2")
        assertEquals(listOf("INFO i1", "WARN w1", "ERROR e1", "DEBUG d2"), lines(logger.getLog()))

        logger.destroyLog()
        assertEquals("", logger.getLog())

        // The tone is checked through the ShadowToneGenerator record of played tones.
        logger.playSound(ToneGenerator.TONE_PROP_BEEP)
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().last().type())
    }

    @Test
    fun entriesOlderThanLogMaxDaysArePruned() = runBlocking {
        // With logMaxDays set to 2, rows three days and one day old are inserted straight into the
        // log table, and only the one-day-old row is read back.
        BGGeo.getInstance(app).config.logger.logMaxDays = 2
        val db = com.dorbefen.locationmanager.data.TSDatabase.getInstance(app).writableDatabase
        val day = 24 * 3600 * 1000L
        for ((age, text) in listOf(3 * day to "old", day to "recent")) {
            db.execSQL("INSERT INTO log (timestamp, level, message) VALUES (?, 'INFO', ?)", arrayOf(System.currentTimeMillis() - age, text))
        }
        assertEquals(listOf("INFO recent"), lines(logger.getLog()))
    }

    @Test
    fun uploadLogPostsTheLogAndFailsOnAnError() = runBlocking {
        logger.info("upload me")
        // The recorder answers 200 at first; after switching to 500, uploadLog must throw a
        // RuntimeException whose message names the status.
        Recorder(200).use { server ->
            logger.uploadLog("${server.url}/log")
            assertTrue(server.requests.single().body.contains("INFO upload me"))
            server.status = 500
            try {
                logger.uploadLog("${server.url}/log")
                fail("a 500 must fail")
            } catch (e: RuntimeException) {
                assertTrue(e.message!!.contains("500"))
            }
        }
    }

    @Test
    fun emailLogStartsASendIntentWithTheLog() = runBlocking {
        logger.warn("mail me")
        // The file provider is registered under the package name plus ".tslocationmanager.logs",
        // so the content uri in the intent can be opened.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Robolectric.setupContentProvider(TSLogFileProvider::class.java, "${activity.packageName}.tslocationmanager.logs")
        // A send intent must go out with the recipient in EXTRA_EMAIL and the log attached as a
        // content uri in EXTRA_STREAM.
        logger.emailLog("support@example.com", activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals(listOf("support@example.com"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertTrue(activity.contentResolver.openInputStream(uri)!!.reader().readText().contains("WARN mail me"))
    }
}
