// The React Native bridge's example: the host's part (a React context over the Robolectric app,
// promises and a JS event emitter that print) drives RNBackgroundGeolocationModule with maps.
package examples

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.rnbackgroundgeolocation.RNBackgroundGeolocationPackage
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric applies shadows only to instrumented classes, so the React bridge package is
 * instrumented for the map, array and Arguments shadows to take effect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, ShadowJavaOnlyMap::class, ShadowJavaOnlyArray::class], instrumentedPackages = ["com.facebook.react.bridge"])
class RNBridgeExample {
    /**
     * Prints the rejection as code and message, or else the resolved value.
     */
    private fun promise(name: String) = HostPromise { println("$name → ${it.error ?: it.value}") }

    @Test
    fun run() {
        val (app, locationService) = debugHost()

        val context = HostReactContext(app) { name, data -> println("JS event '$name': $data") }
        // single() throws unless the package yields exactly one native module.
        val module = RNBackgroundGeolocationPackage().createNativeModules(context).single() as
            com.dorbefen.rnbackgroundgeolocation.RNBackgroundGeolocationModule

        module.addListener("location")
        // Numbers go in as doubles, the form in which JS numbers reach the bridge.
        module.ready(JavaOnlyMap.of("distanceFilter", 10.0, "stopTimeout", 5.0), promise("ready"))
        module.addGeofence(JavaOnlyMap.of("identifier", "home", "latitude", 45.5, "longitude", -73.57, "radius", 200.0), promise("addGeofence"))
        module.start(promise("start"))
        // Stays pending until a fix arrives; the one simulated below can settle it within the 30 s
        // timeout.
        module.getCurrentPosition(JavaOnlyMap.of("timeout", 30.0), promise("getCurrentPosition"))
        locationService.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.5; longitude = -73.57; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Runs the main-looper work that the simulated fix queued, delivering it to the location
        // listeners before the count and state are read.
        shadowOf(Looper.getMainLooper()).idle()
        module.getCount(promise("getCount"))
        module.getState(promise("getState"))
        module.stop(promise("stop"))
    }
}

fun main() {
    // Runs the tests without a runner; the exit code is 0 only when all of them passed.
    val result = JUnitCore.runClasses(RNBridgeExample::class.java)
    result.failures.forEach { println(it.trace) }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
