/*
 * Drives a WebSocket stat collector through connect, failure, open, LOGI and disconnect callbacks,
 * then checks which stats it hands to its manager's request queue. StatsRecordingQueue stands in
 * for that queue and keeps the stats of each upload request sent to it. summary flattens each stat
 * into its type, success flag, trial count and error code, so one list comparison checks a whole
 * run. JUnit builds a fresh instance for each test, so every test gets its own queue, manager and
 * collector, and no stats carry over between tests.
 */
package com.sendbird.android.auth

import com.google.gson.JsonObject
import com.sendbird.android.auth.network.RequestQueue
import com.sendbird.android.auth.network.client.ResponseHandler
import com.sendbird.android.auth.network.commands.ApiRequest
import com.sendbird.android.auth.network.commands.api.stat.UploadStatsRequest
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.stat.StatCollectorManager
import com.sendbird.android.auth.stat.WebSocketStatCollectorImpl
import com.sendbird.android.exception.SendbirdException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Keeps the stats of every UploadStatsRequest it is given. */
internal class StatsRecordingQueue : RequestQueue {
    val stats = mutableListOf<JsonObject>()
    override val sessionManager = null
    /**
     * Members the collector is not expected to call throw here, so any such call fails the test.
     */
    override val connectionStateManager get() = error("unused")
    override fun sendOnCurrentThread(request: ApiRequest) = error("unused")
    override fun send(request: ApiRequest, requestId: String?) = error("unused")
    override fun reconnect() = false
    override fun cancelRequest(requestId: String) = false
    override fun isApiRequestedRequestId(requestId: String) = false
    override fun send(request: ApiRequest, requestId: String?, responseHandler: ResponseHandler<JsonObject>?) {
        // The cast throws for any other request type, so an unexpected kind of request fails the
        // test instead of being ignored.
        stats += (request as UploadStatsRequest).stats
    }
}

@RunWith(RobolectricTestRunner::class)
class StatCollectorTest {
    private val queue = StatsRecordingQueue()
    private val collector = WebSocketStatCollectorImpl(StatCollectorManager(queue, "device"))
    /**
     * A successful LOGI; after a start and an open, passing it to onLogiReceived is what produces
     * a successful connect stat.
     */
    private val logi = LogiEventCommand.Succeeded("""{"user_id":"me"}""")

    private fun startAndOpen() {
        collector.onWebSocketConnectionStarted("ws://h")
        val startedAt = System.currentTimeMillis()
        while (System.currentTimeMillis() == startedAt) Thread.yield() // a stat needs an open latency > 0
        collector.onWebSocketOpened(null)
    }

    private fun summary() = queue.stats.map { stat ->
        val data = stat["data"].asJsonObject
        // The safe calls turn missing fields into null, which is why the disconnect row expects
        // null for success and trial.
        listOf(stat["stat_type"].asString, data["success"]?.asBoolean, data["accum_trial"]?.asInt, data["error_code"]?.asInt)
    }

    @Test
    fun attemptsAndDisconnectsBecomeStats() {
        // A disconnect before any attempt adds no stat: the first expected entry is the failed
        // connect that follows, not a disconnect.
        collector.onDisconnected(800200, "not connected")
        startAndOpen()
        collector.onConnectionFailed(SendbirdException("closed", 800200))
        startAndOpen()
        // accum_trial reads 2 on this success because it counts the failed attempt before it.
        collector.onLogiReceived(logi)
        collector.onDisconnected(800120, "network_closed")
        assertEquals(
            listOf(
                listOf("ws:connect", false, 1, 800200),
                listOf("ws:connect", true, 2, null),
                listOf("ws:disconnect", null, null, 800120),
            ),
            summary(),
        )
    }

    @Test
    fun aSecondStartBeforeTheEndResetsToIdle() {
        // This start gets no open or LOGI, and the start inside startAndOpen resets the collector
        // to idle, so the LOGI that follows records nothing. After that reset, a full start, open
        // and LOGI records one success with accum_trial 1 rather than a higher count.
        collector.onWebSocketConnectionStarted("ws://h")
        startAndOpen()
        collector.onLogiReceived(logi)
        assertEquals(listOf<Any>(), summary())
        startAndOpen()
        collector.onLogiReceived(logi)
        assertEquals(listOf(listOf("ws:connect", true, 1, null)), summary())
    }
}
