/*
 * Stand-in for the chat server, for tests and the example: one small server on 127.0.0.1 built on
 * OkHttp's MockWebServer. It issues access tokens and session keys, checks them on the socket
 * (SENDBIRD-WS-TOKEN / SENDBIRD-WS-AUTH) and on the REST paths of AuthApi (authentication, session
 * key, statistics), sends LOGI, answers PING with PONG and echoes frames that carry a req_id.
 * A test can close the sockets, expire sessions, stop answering PING or have REST answer in text.
 */
package com.sendbird.android.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class ChatServerStandIn(val appId: String) : Closeable {
    private var server = MockWebServer()
    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            if (request.getHeader("Upgrade").equals("websocket", true)) upgrade(request) else api(request)
    }
    private val tokens = ConcurrentHashMap<String, String>()
    private val sessionKeys = ConcurrentHashMap<String, String>()
    private val sockets = ConcurrentHashMap<WebSocket, String>()

    /** Connection config sent in LOGI, in seconds. */
    @Volatile var pingIntervalSec = 15.0
    @Volatile var pongTimeoutSec = 5.0
    @Volatile var bcDurationSec = 0.0
    @Volatile var retryIntervalSec = 0.1
    @Volatile var maxRetryCount = 3
    @Volatile var answerPing = true
    /** Delays each REST answer, so a test can cancel a request under way. */
    @Volatile var apiDelayMillis = 0L
    /** Websocket upgrades are refused while false (HTTP 503), so a reconnect fails. */
    @Volatile var acceptSockets = true
    /** While not 0, REST answers are this HTTP status with a text body, as a proxy in front gives. */
    @Volatile var apiTextStatus = 0

    val receivedStats = CopyOnWriteArrayList<JsonObject>()
    val receivedFrames = CopyOnWriteArrayList<String>()
    val apiRequests = CopyOnWriteArrayList<RecordedRequest>()

    val wsHost get() = "ws://127.0.0.1:${server.port}"
    val apiHost get() = "http://127.0.0.1:${server.port}"
    val openSocketCount get() = sockets.size

    /**
     * Starts on a free port; MockWebServer lets a given port be reused, which [restart] needs.
     */
    fun start(port: Int = ServerSocket(0).use { it.localPort }): ChatServerStandIn = apply {
        server.dispatcher = dispatcher
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    override fun close() = server.shutdown()

    fun issueToken(userId: String): String = UUID.randomUUID().toString().also { tokens[userId] = it }

    /** Drops every connection and comes back on the same port, as a server that restarts. */
    fun restart() {
        val port = server.port
        server.shutdown()
        sockets.clear()
        server = MockWebServer()
        start(port)
    }

    /** The user's session keys stop being valid; with [sendExpr], an open socket of the user gets EXPR. */
    fun expireSessions(userId: String, sendExpr: Boolean = true) {
        sessionKeys.entries.removeIf { it.value == userId }
        if (sendExpr) sockets.filterValues { it == userId }.keys.forEach { it.send("EXPR{\"reason\":400309}\n") }
    }

    private fun newSessionKey(userId: String) = UUID.randomUUID().toString().also { sessionKeys[it] = userId }

    private fun tokenAccepted(userId: String, token: String?) = tokens[userId].let { it == null || it == token }

    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("error", true)
        addProperty("code", code)
        addProperty("message", message)
    }

    private fun upgrade(request: RecordedRequest): MockResponse {
        if (!acceptSockets) return MockResponse().setResponseCode(503)
        val url = request.requestUrl!!
        val key = request.getHeader("SENDBIRD-WS-AUTH")
        val userId = key?.let { sessionKeys[it] } ?: url.queryParameter("user_id").orEmpty()
        val logi = when {
            url.queryParameter("ai") != appId -> error(400100, "Unknown application.")
            key != null && sessionKeys[key] == null -> error(400309, "Session key expired.")
            key == null && (userId.isEmpty() || !tokenAccepted(userId, request.getHeader("SENDBIRD-WS-TOKEN"))) ->
                error(400302, "Invalid access token.")
            else -> loginBody(userId, key ?: newSessionKey(userId))
        }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!logi.has("error")) sockets[webSocket] = userId
                webSocket.send("LOGI$logi\n")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                text.lineSequence().filter { it.length >= 4 }.forEach { frame ->
                    receivedFrames.add(frame)
                    val body = JsonParser.parseString(frame.drop(4).ifEmpty { "{}" }).asJsonObject
                    when {
                        frame.startsWith("PING") -> if (answerPing) webSocket.send("PONG$body\n")
                        body.has("req_id") -> webSocket.send("$frame\n")
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets.remove(webSocket)
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.remove(webSocket)
            }
        })
    }

    private fun loginBody(userId: String, sessionKey: String) = JsonObject().apply {
        addProperty("user_id", userId)
        addProperty("nickname", userId)
        addProperty("key", sessionKey)
        addProperty("ping_interval", pingIntervalSec)
        addProperty("pong_timeout", pongTimeoutSec)
        addProperty("bc_duration", bcDurationSec)
        add("reconnect", JsonObject().apply {
            addProperty("interval", retryIntervalSec)
            addProperty("mul", 2)
            addProperty("max_interval", retryIntervalSec * 4)
            addProperty("retry_cnt", maxRetryCount)
        })
    }

    private fun api(request: RecordedRequest): MockResponse {
        apiRequests.add(request)
        if (apiTextStatus != 0) return MockResponse().setResponseCode(apiTextStatus).setBody("Bad Gateway")
        val segments = request.requestUrl!!.pathSegments
        val body = request.body.clone().readUtf8().takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject }
        val (status, json) = when {
            request.method != "POST" || segments.firstOrNull() != "v3" -> 404 to error(400201, "Not found: ${request.method} ${request.path}")
            segments.size == 4 && segments[1] == "users" && segments[3] == "authentication" -> {
                val userId = segments[2]
                if (body?.get("app_id")?.asString != appId) 400 to error(400100, "Unknown application.")
                else if (!tokenAccepted(userId, request.getHeader("Access-Token"))) 401 to error(400302, "Invalid access token.")
                else 200 to JsonObject().apply {
                    addProperty("user_id", userId)
                    addProperty("nickname", userId)
                    addProperty("key", newSessionKey(userId))
                }
            }
            segments.size == 4 && segments[1] == "users" && segments[3] == "session_key" -> {
                val userId = segments[2]
                if (request.getHeader("App-Id") != appId) 400 to error(400100, "Unknown application.")
                else if (!tokenAccepted(userId, request.getHeader("Access-Token"))) 401 to error(400302, "Invalid access token.")
                else 200 to JsonObject().apply { addProperty("key", newSessionKey(userId)) }
            }
            segments == listOf("v3", "sdk", "statistics") -> {
                if (sessionKeys[request.getHeader("Session-Key")] == null) 401 to error(400309, "Session key expired.")
                else {
                    (body?.get("log_entries") as? JsonArray)?.forEach { receivedStats.add(it.asJsonObject) }
                    200 to JsonObject()
                }
            }
            else -> 404 to error(400201, "Not found: ${request.method} ${request.path}")
        }
        return MockResponse().setResponseCode(status).setBody(json.toString())
            .setHeader("Content-Type", "application/json")
            .setHeadersDelay(apiDelayMillis, TimeUnit.MILLISECONDS)
    }
}
