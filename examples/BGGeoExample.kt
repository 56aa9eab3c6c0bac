// The library's example: BGGeo on Robolectric as the Android host. The host's part (a debug build
// with location permission, GPS on, and a few fixes from its location service) is done here.
package examples

import android.Manifest
import android.content.pm.ApplicationInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.Geofence
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager
import java.time.Duration

/** The host's part: a debug build with location permission and GPS on; its location service. */
fun debugHost(): Pair<android.app.Application, ShadowLocationManager> {
        val app = RuntimeEnvironment.getApplication()
        // Edits the shadow package manager's record, so later reads of the app's ApplicationInfo
        // flags see a debuggable build.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.apply {
            flags = flags or ApplicationInfo.FLAG_DEBUGGABLE
        }
        // Without it, the adapter's start fails with a permission error.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationService = shadowOf(app.getSystemService(LocationManager::class.java))
        // The adapter asks the GPS provider for high-accuracy tracking and for one-shot positions.
        locationService.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    return app to locationService
}

@RunWith(RobolectricTestRunner::class)
class BGGeoExample {
    @Test
    fun run() = runBlocking {
        val (app, locationService) = debugHost()

        val bgGeo = BGGeo.getInstance(app)
        bgGeo.onLocation { println("location: ${it.coords?.latitude}, ${it.coords?.longitude} moving=${it.isMoving} odometer=%.1f m".format(it.odometer)) }
        bgGeo.onMotionChange { println("motionchange: isMoving=${it.isMoving}") }
        bgGeo.onGeofence { println("geofence: ${it.identifier} ${it.action}") }

        bgGeo.ready {
            // The fixes below step 0.001° of latitude, about 111 m, which is more than both this
            // filter and the 50 m radius.
            geolocation.distanceFilter = 30f
            geolocation.stationaryRadius = 50
        }
        // The fixes from 45.5020 to 45.5040 fall within 150 m of its centre, while 45.5010 and
        // 45.5050 lie about 222 m away.
        bgGeo.geofences.add(Geofence("office", 45.5030, -73.5700, 150f))
        bgGeo.start()

        var time = System.currentTimeMillis()
        for (lat in listOf(45.5000, 45.5010, 45.5020, 45.5030, 45.5040, 45.5050)) {
            // Advances the looper clock by 15 s, running any handler posts that fall due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            time += 15_000
            locationService.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = -73.5700; accuracy = 5f
                // Fix time moves with the looper clock.
                this.time = time; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Runs the fix delivery that the location service posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle()
        }

        println("odometer: %.1f m".format(bgGeo.state.odometer))
        // getInstance keys the adapter on the application context, so this is the store of the
        // adapter driven above.
        println("stored locations: ${com.dorbefen.locationmanager.adapter.BackgroundGeolocation.getInstance(app).locationStore.count()}")
        bgGeo.stop()
        println("enabled: ${bgGeo.state.enabled}")
    }
}

fun main() {
    // Runs the tests without a runner; the exit code is 0 only when all of them passed.
    val result = JUnitCore.runClasses(BGGeoExample::class.java)
    result.failures.forEach { println(it.trace) }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
