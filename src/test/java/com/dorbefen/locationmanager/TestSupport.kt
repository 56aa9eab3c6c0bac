package com.dorbefen.locationmanager

import android.Manifest
import android.app.Application
import android.content.pm.ApplicationInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared set-up: a debuggable app with location permission and GPS on; fixes fed through the location service. */
object TestSupport {
    fun app(grant: Boolean = true, debuggable: Boolean = true): Application {
        val app = RuntimeEnvironment.getApplication()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        info.flags = if (debuggable) info.flags or ApplicationInfo.FLAG_DEBUGGABLE else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        return app
    }

    private var clock = 0L

    /** A fix at (lat, lon), [seconds] after the previous one. */
    fun fix(lat: Double, lon: Double, accuracy: Float = 5f, seconds: Long = 10): Location {
        clock += seconds * 1000
        return Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy
            time = 1_700_000_000_000L + clock
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
    }

    fun feed(app: Application, location: Location) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)
}

/** Drops the SDK's per-application singletons, as an app restart does. */
fun restart() {
    for (cls in listOf(com.dorbefen.locationmanager.config.TSConfig::class.java,
            com.dorbefen.locationmanager.adapter.BackgroundGeolocation::class.java)) {
        cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    com.dorbefen.locationmanager.location.Odometer.instance = null
}
