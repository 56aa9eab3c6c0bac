package com.dorbefen.locationmanager

import android.Manifest
import android.app.Application
import android.content.pm.ApplicationInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.location.filter.LocationFilterPolicy
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Shared set-up: a debuggable app with location permission and GPS on; fixes fed through the location service.
 * Test tracks stride hundreds of metres at a time, outliers to the default Conservative filter policy:
 * unless [sparse] is false, the PassThrough policy lets them through.
 */
object TestSupport {
    fun app(grant: Boolean = true, debuggable: Boolean = true, sparse: Boolean = true): Application {
        val app = RuntimeEnvironment.getApplication()
        // This changes the installed package's ApplicationInfo, so FLAG_DEBUGGABLE checks see the
        // value chosen here.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        info.flags = if (debuggable) info.flags or ApplicationInfo.FLAG_DEBUGGABLE else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        // Both fine and coarse location are granted, or neither.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // GPS is enabled so that simulated fixes are delivered.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The policy is committed before the SDK reads the config, so widely spaced test fixes are
        // not filtered out.
        if (sparse) TSConfig.getInstance(app).edit().apply { geo().filter().setPolicy(LocationFilterPolicy.PassThrough.id) }.commit()
        return app
    }

    /**
     * The base is one hour before now, so fixes have past times. At the default 10 s per fix, 360
     * fixes reach the present.
     */
    private val base = System.currentTimeMillis() - 3_600_000L
    /**
     * The clock is never reset here, so fix times keep increasing across calls.
     */
    private var clock = 0L

    /** A fix at (lat, lon), [seconds] after the previous one. */
    fun fix(lat: Double, lon: Double, accuracy: Float = 5f, seconds: Long = 10): Location {
        // Example: the default of 10 seconds places the fix 10 000 ms after the previous one.
        clock += seconds * 1000
        return Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy
            time = base + clock
        }
    }

    private var fed = 0L

    /** Delivers the fix, the host's clock run forward by the time since the last one fed. */
    fun feed(app: Application, location: Location) {
        // A value of 0 means nothing has been fed, so the first fix moves no clock. A fix no later
        // than the last one also leaves the clock alone. Fixes 10 s apart idle the main looper for
        // 10 000 ms.
        if (fed in 1 until location.time) advance(Duration.ofMillis(location.time - fed))
        fed = location.time
        // The fix is stamped from the shadowed clock, so its age is measured against the advanced
        // time.
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // The main looper is run so the delivered fix is handled before feed returns.
        idle()
    }

    /** A result of activity recognition, broadcast as Play services does through the SDK's PendingIntent. */
    fun detected(app: Application, type: Int, confidence: Int) {
        app.sendBroadcast(android.content.Intent(com.dorbefen.locationmanager.adapter.BackgroundGeolocation.ACTION_ACTIVITY)
            .setPackage(app.packageName).putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                com.google.android.gms.location.ActivityRecognitionResult(com.google.android.gms.location.DetectedActivity(type, confidence),
                    System.currentTimeMillis(), SystemClock.elapsedRealtime())))
        // The broadcast runs on the main looper. idle() runs the receiver before returning.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)
}

/** Drops the SDK's per-application singletons, as an app restart does. */
fun restart() {
    for (cls in listOf(com.dorbefen.locationmanager.config.TSConfig::class.java,
            com.dorbefen.locationmanager.adapter.BackgroundGeolocation::class.java)) {
        // Clearing the private static field makes the next getInstance build a fresh instance from
        // stored state.
        cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    com.dorbefen.locationmanager.location.Odometer.instance = null
}

/** An HTTP server on 127.0.0.1 that records each request and answers with [status] (and [answer]). */
class Recorder(var status: Int = 200, var answer: (String, String) -> Pair<Int, String>? = { _, _ -> null }) : AutoCloseable {
    data class Request(val path: String, val headers: Map<String, String>, val body: String)

    val requests = java.util.concurrent.CopyOnWriteArrayList<Request>()
    // Port 0 lets the system pick a free port, and url reads it back.
    private val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val path = exchange.requestURI.path
            requests.add(Request(path, exchange.requestHeaders.mapValues { it.value.first() }, body))
            // When answer returns null, the reply is status with the body "{}".
            val (code, text) = answer(path, body) ?: (status to "{}")
            val bytes = text.toByteArray()
            // The length must be sent before the body is written.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    /** Waits for [count] requests. */
    fun await(count: Int): List<Request> {
        val until = System.currentTimeMillis() + 10_000
        // After 10 s this returns whatever has arrived, without failing, so callers must check the
        // count.
        while (requests.size < count && System.currentTimeMillis() < until) Thread.sleep(20)
        return requests.toList()
    }

    override fun close() = server.stop(0)
}

/** Waits up to 10 s for [condition]. */
fun waitFor(condition: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < until) Thread.sleep(20)
    // The condition is checked once more, so one that becomes true right at the deadline still
    // passes.
    if (!condition()) throw AssertionError("condition not met in 10 s")
}
