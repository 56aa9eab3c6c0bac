// Stand-in for the Transistor tracking service (its sign-in/token API), which can't be had here.
// It issues tokens made from what it is sent, refreshes them, and accepts location posts that
// carry a token it issued. Run it: see README ("Stand-ins").
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class TransistorServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /** accessToken → device, refreshToken → device. */
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val serial = AtomicInteger()
    val deviceRequests = AtomicInteger()
    val locations = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/devices") { ex -> handle(ex) { body -> register(body) } }
        server.createContext("/api/refresh_token") { ex -> handle(ex) { body -> refresh(body) } }
        server.createContext("/api/locations") { ex ->
            handle(ex) { body ->
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (token == null || !accessTokens.containsKey(token)) 401 to JSONObject().put("error", "invalid token")
                else {
                    locations.add(body)
                    200 to JSONObject().put("success", true)
                }
            }
        }
        server.start()
    }

    private fun register(body: JSONObject): Pair<Int, JSONObject> {
        deviceRequests.incrementAndGet()
        val org = body.optString("org")
        val username = body.optString("username")
        if (org.isEmpty() || username.isEmpty()) return 400 to JSONObject().put("error", "org and username are required")
        return 200 to issue("$org/$username/${body.optString("device_id")}")
    }

    private fun refresh(body: JSONObject): Pair<Int, JSONObject> {
        val device = refreshTokens.remove(body.optString("refresh_token"))
            ?: return 401 to JSONObject().put("error", "unknown refresh token")
        return 200 to issue(device)
    }

    private fun issue(device: String): JSONObject {
        val n = serial.incrementAndGet()
        val encode = { kind: String -> Base64.getUrlEncoder().withoutPadding().encodeToString("$kind:$device:$n".toByteArray()) }
        val access = encode("access")
        val refresh = encode("refresh")
        accessTokens[access] = device
        refreshTokens[refresh] = device
        return JSONObject().put("accessToken", access).put("refreshToken", refresh)
            .put("expires", System.currentTimeMillis() / 1000 + 7 * 24 * 3600)
    }

    private fun handle(ex: HttpExchange, answer: (JSONObject) -> Pair<Int, JSONObject>) {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, json) = if (ex.requestMethod != "POST") 405 to JSONObject().put("error", "POST only")
            else try { answer(JSONObject(text.ifEmpty { "{}" })) } catch (e: Exception) { 400 to JSONObject().put("error", e.message) }
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

/** Starts the stand-in on 127.0.0.1 (port from the first argument, 9000 by default). */
fun main(args: Array<String>) {
    val server = TransistorServer(args.firstOrNull()?.toInt() ?: 9000)
    println("Transistor stand-in listening on ${server.url}")
}
