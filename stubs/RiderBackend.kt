/*
 * Stand-in for the rider backend, which cannot be had here: the HTTP API (/api/rider/me,
 * /api/rider/shift), the OsmAnd position receiver and the realtime WebSocket, on okhttp's
 * mockwebserver on this machine only. It keeps real state and serves only what the app calls.
 */
package com.cydanex.rider

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class RiderBackend : Dispatcher() {
    class Rider(val id: Long, val name: String, val deviceId: String, @Volatile var onShift: Boolean) {
        val channel = "rider-$id"
    }

    private val server = MockWebServer()
    private val sessions = ConcurrentHashMap<String, Rider>()
    /** Issued realtime tokens and their expiry in epoch seconds. */
    private val tokens = ConcurrentHashMap<String, Long>()
    private val positions = ConcurrentHashMap<String, MutableList<Map<String, String>>>()
    /** Per channel: the current `jobs` and `offers`. */
    private val states = ConcurrentHashMap<String, JSONObject>()
    private val subscribers = ConcurrentHashMap<String, MutableSet<WebSocket>>()

    /** While true, every request answers 503, as during an outage; [refused] counts them. */
    @Volatile var down = false
    @Volatile var refused = 0
    /** How long a realtime token it issues stays valid. */
    @Volatile var tokenTtlS = 3600L

    init {
        server.dispatcher = this
        server.start()
    }

    /** The API's base URL, as `rider.api` takes it. */
    val base: String get() = server.url("/").toString().trimEnd('/')

    /** Signs a rider in and returns the `rsess=...` cookie the web app's sign-in leaves. */
    fun signIn(rider: Rider): String {
        val sid = UUID.randomUUID().toString()
        sessions[sid] = rider
        return "rsess=$sid"
    }

    fun signOut(cookie: String) {
        sessions.remove(cookie.substringAfter("rsess="))
    }

    /** The positions the OsmAnd receiver holds for a device, oldest first. */
    fun positions(deviceId: String): List<Map<String, String>> = positions[deviceId].orEmpty().toList()

    fun subscribed(channel: String) = subscriptions(channel) > 0

    fun subscriptions(channel: String) = subscribers[channel].orEmpty().size

    /** Stores `jobs` or `offers` as the channel's state and sends the event to its subscribers. */
    fun publish(channel: String, event: String, data: Any) {
        if (event == "jobs" || event == "offers") states.getOrPut(channel) { JSONObject() }.put(event, data)
        val msg = JSONObject().put("type", "message").put("event", event).put("data", data).toString()
        subscribers[channel].orEmpty().forEach { it.send(msg) }
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (down) return MockResponse().setResponseCode(503).also { refused++ }
        val url = request.requestUrl!!
        val rider = request.getHeader("Cookie")?.split(';')
            ?.map { it.trim() }?.firstOrNull { it.startsWith("rsess=") }
            ?.let { sessions[it.substringAfter('=')] }
        return when (url.encodedPath) {
            "/api/rider/me" -> if (rider == null) MockResponse().setResponseCode(401) else json(me(rider))
            "/api/rider/shift" -> if (rider == null) MockResponse().setResponseCode(401) else {
                rider.onShift = JSONObject(request.body.readUtf8()).getBoolean("on")
                json(JSONObject().put("on_shift", rider.onShift))
            }
            "/osmand" -> {
                val p = url.queryParameterNames.associateWith { url.queryParameter(it)!! }
                if (listOf("id", "lat", "lon", "timestamp").any { it !in p }) MockResponse().setResponseCode(400)
                else {
                    positions.getOrPut(p.getValue("id")) { mutableListOf() }.add(p)
                    MockResponse()
                }
            }
            "/rt" -> MockResponse().withWebSocketUpgrade(Socket())
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun me(r: Rider): JSONObject {
        val exp = System.currentTimeMillis() / 1000 + tokenTtlS
        val payload = JSONObject().put("sub", r.id).put("exp", exp).toString().toByteArray()
        val token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload) +
            "." + UUID.randomUUID()
        tokens[token] = exp
        return JSONObject()
            .put("rider", JSONObject().put("id", r.id).put("name", r.name).put("device_id", r.deviceId).put("on_shift", r.onShift))
            .put("osmand_url", server.url("/osmand").toString())
            .put("rt", JSONObject().put("url", server.url("/rt").toString().replaceFirst("http", "ws"))
                .put("token", token).put("project", "cydanex").put("channels", JSONArray().put(r.channel)))
    }

    private fun json(j: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(j.toString())

    private inner class Socket : WebSocketListener() {
        @Volatile private var authed = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            val ch = m.optString("channel")
            when {
                m.optString("type") == "auth" -> {
                    authed = (tokens[m.optString("token")] ?: 0) > System.currentTimeMillis() / 1000
                    webSocket.send(if (authed) """{"type":"auth_success"}""" else """{"type":"error","code":"auth_failed"}""")
                }
                m.optString("type") == "ping" -> webSocket.send("""{"type":"pong"}""")
                !authed -> return
                m.optString("cmd") == "rt_state_get" -> {
                    val data = states[ch]?.opt(m.optString("key")) ?: JSONArray()
                    webSocket.send(JSONObject().put("type", "channel_state").put("key", m.optString("key"))
                        .put("state", JSONObject().put("data", data)).toString())
                }
                m.optString("cmd") == "rt_subscribe" -> subscribers.getOrPut(ch) { CopyOnWriteArraySet() }.add(webSocket)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            subscribers.values.forEach { it.remove(webSocket) }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            subscribers.values.forEach { it.remove(webSocket) }
        }
    }
}
