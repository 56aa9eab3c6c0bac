// The React Native host's part, on the JVM with Robolectric as the Android host: React Native's JS
// runtime and the native libraries behind its maps and bridge don't load here, so these stand in.
package examples

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.appregistry.AppRegistry
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import com.facebook.react.bridge.ReadableType
import java.lang.reflect.Proxy

/** Makes [Arguments] build Java maps and arrays instead of native ones. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        /**
         * Both factories return Java-backed containers, because the native ones need libraries
         * that don't load on the JVM.
         */
        @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
        @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
    }
}

/** Makes [JavaOnlyMap.toHashMap] convert nested maps and arrays, as `ReadableNativeMap`'s does on a device. */
@Implements(JavaOnlyMap::class)
class ShadowJavaOnlyMap {
    /**
     * Robolectric injects the JavaOnlyMap instance this shadow stands behind.
     */
    @RealObject private lateinit var map: JavaOnlyMap

    @Implementation fun toHashMap(): HashMap<String, Any?> {
        val out = HashMap<String, Any?>()
        val keys = map.keySetIterator()
        while (keys.hasNextKey()) {
            val key = keys.nextKey()
            out[key] = when (map.getType(key)) {
                ReadableType.Null -> null
                ReadableType.Boolean -> map.getBoolean(key)
                // Every number comes out as a Double, whatever numeric type was put in.
                ReadableType.Number -> map.getDouble(key)
                ReadableType.String -> map.getString(key)
                // A value of type Map or Array is present, so the non-null assertion holds. Nested
                // containers are converted recursively through these same shadows.
                ReadableType.Map -> map.getMap(key)!!.toHashMap()
                ReadableType.Array -> map.getArray(key)!!.toArrayList()
            }
        }
        return out
    }
}

/** Makes [JavaOnlyArray.toArrayList] convert nested maps and arrays, as `ReadableNativeArray`'s does on a device. */
@Implements(JavaOnlyArray::class)
class ShadowJavaOnlyArray {
    @RealObject private lateinit var array: JavaOnlyArray

    /**
     * Converts element by element in index order, with the same type mapping as
     * ShadowJavaOnlyMap.toHashMap.
     */
    @Implementation fun toArrayList(): ArrayList<Any?> = (0 until array.size()).mapTo(ArrayList()) { i ->
        when (array.getType(i)) {
            ReadableType.Null -> null
            ReadableType.Boolean -> array.getBoolean(i)
            ReadableType.Number -> array.getDouble(i)
            ReadableType.String -> array.getString(i)
            ReadableType.Map -> array.getMap(i).toHashMap()
            ReadableType.Array -> array.getArray(i).toArrayList()
        }
    }
}

/**
 * A React context over the app whose JS event emitter hands each event to [onEvent], as its app registry
 * does each headless task started (its task key and data).
 */
class HostReactContext(context: Context, private val onEvent: (String, Any?) -> Unit) : BridgeReactContext(context) {
    /**
     * Reported as active because the proxies below take the calls a JS runtime would.
     */
    override fun hasActiveReactInstance() = true

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T {
        // Only the event emitter and the app registry are proxied. Asking for any other module
        // throws IllegalStateException.
        check(jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java || jsInterface == AppRegistry::class.java) {
            "no JS module ${jsInterface.name} here"
        }
        // Every proxied method returns null, which fits emit and startHeadlessTask since both
        // return void. emit's arguments are (name, data).
        return Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            if (method.name == "emit") onEvent(args[0] as String, args[1])
            // startHeadlessTask's arguments are (taskId, taskKey, data), so the task key and data
            // sit at indices 1 and 2.
            if (method.name == "startHeadlessTask") onEvent(args[1] as String, args[2])
            null
        } as T
    }
}

/** A promise that keeps its outcome and hands it to [onSettled]. */
class HostPromise(private val onSettled: (HostPromise) -> Unit = {}) : Promise {
    // Set before onSettled runs, so the callback already sees the promise as settled.
    var settled = false
    var value: Any? = null
    var error: String? = null

    // Nothing guards against a second settle: it overwrites value or error and calls onSettled
    // again.
    override fun resolve(value: Any?) { this.value = value; settled = true; onSettled(this) }
    // The error reads "code: message". A null code or message prints as "null".
    private fun fail(code: String?, message: String?) { error = "$code: $message"; settled = true; onSettled(this) }
    override fun reject(code: String, message: String?) = fail(code, message)
    override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
    override fun reject(throwable: Throwable) = fail("ERROR", throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = fail("ERROR", throwable.message)
    override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
    @Deprecated("Deprecated in Java") override fun reject(message: String) = fail("ERROR", message)
}
