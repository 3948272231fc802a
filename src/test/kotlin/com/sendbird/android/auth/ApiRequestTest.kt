/*
 * Tests the request queue's HTTP side against the server started by StandInTestBase:
 * authentication without a socket, session key refresh, the request interfaces, cancellation,
 * non-JSON answers and stat uploads. Each test drives `queue` and then reads what the server
 * recorded, mostly `server.apiRequests` and `server.receivedStats`. Callbacks are turned into
 * blocking results through CompletableFuture with a 10 s limit. Where the outcome arrives later,
 * the tests poll with `await` or wait for events queued by the base class.
 */
package com.sendbird.android.auth

import com.google.gson.JsonObject
import com.sendbird.android.auth.internal.utils.Response
import com.sendbird.android.auth.network.commands.DeleteRequest
import com.sendbird.android.auth.network.commands.GetRequest
import com.sendbird.android.auth.network.commands.PatchRequest
import com.sendbird.android.auth.network.commands.PutRequest
import com.sendbird.android.auth.network.commands.api.DummyRequest
import com.sendbird.android.auth.network.commands.api.stat.UploadStatsRequest
import com.sendbird.android.auth.network.client.OkHttpType
import com.sendbird.android.auth.network.connection.state.ConnectedState
import com.sendbird.android.auth.network.connection.state.InternalDisconnectedState
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApiRequestTest : StandInTestBase() {
    /**
     * Blocks on the callback for up to 10 s and returns user and error as one pair; a callback
     * that never fires fails the test with a timeout.
     */
    private fun authenticate(userId: String, token: String?): Pair<AuthUser?, SendbirdException?> {
        val result = CompletableFuture<Pair<AuthUser?, SendbirdException?>>()
        queue.authenticate(userId, token, server.apiHost, null) { user, e -> result.complete(user to e) }
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun authenticateGivesTheUserAndSessionKeyWithoutASocket() {
        val token = server.issueToken("kim")
        // The wrong token is tried first, so the next assert shows that a failed authenticate
        // leaves no session key behind.
        assertEquals(400302, authenticate("kim", "wrong").second?.code)
        assertFalse(queue.sessionManager.hasSessionKey)

        val (user, e) = authenticate("kim", token)
        assertNull(e)
        assertEquals("kim", user?.userId)
        assertTrue(queue.sessionManager.hasSessionKey)
        // No socket was opened, so the key came over HTTP alone; the token travels in the
        // Access-Token header of that request.
        assertEquals(0, server.openSocketCount)
        assertEquals(token, server.apiRequests.last().getHeader("Access-Token"))
    }

    @Test
    fun expiredSessionIsRefreshedAndTheConnectionGoesOn() {
        connect("lea")
        expectEvents("connected:lea")
        val firstKey = queue.sessionManager.sessionKey
        server.expireSessions("lea")
        // Polls until the key differs from the one `connect` stored; that second key is kept for
        // the comparison at 143.
        val secondKey = await("session key", { queue.sessionManager.sessionKey }) { it != firstKey }
        // The refresh is the last request whose path ends in session_key; its App-Id is the
        // "app-1" the base class gives the context, and its body asks for the chat service.
        val refresh = server.apiRequests.last { it.path!!.endsWith("session_key") }
        assertEquals("/v3/users/lea/session_key", refresh.path)
        assertEquals("app-1", refresh.getHeader("App-Id"))
        assertEquals("""{"services":["chat"]}""", refresh.body.readUtf8())

        server.expireSessions("lea", sendExpr = false)
        server.restart()
        expectEvents("reconnectStarted", "reconnectSucceeded")
        assertTrue(state is ConnectedState)
        // The reconnect after the restart ended with a key other than `secondKey`, so the expired
        // key was replaced during the reconnect.
        assertNotEquals(secondKey, queue.sessionManager.sessionKey)

        // After a new token is issued and the session expires again, the reconnect ends in
        // reconnectFailed. The cause is 400302, the same code the wrong token got at 116.
        server.issueToken("lea")
        server.expireSessions("lea", sendExpr = false)
        server.restart()
        expectEvents("reconnectStarted", "reconnectFailed")
        assertEquals(400302, (state as InternalDisconnectedState).cause?.code)
    }

    /**
     * A request sent with an expired key triggers one refresh and is then sent again, so the
     * caller sees Success. After a new token is issued, the same request fails with 400302.
     */
    @Test
    fun requestWithAnExpiredKeyIsSentAgainAfterTheRefresh() {
        val token = server.issueToken("pia")
        authenticate("pia", token)
        server.expireSessions("pia")
        // Any request that needs the session key serves here; this one uploads a single empty
        // stat.
        val stats = UploadStatsRequest("d1", listOf(JsonObject()))
        assertTrue(queue.sendOnCurrentThread(stats) is Response.Success)
        // `single()` fails on zero refreshes and on more than one, so the refresh happened exactly
        // once for the retried request.
        val refresh = server.apiRequests.single { it.path!!.endsWith("session_key") }
        assertEquals("/v3/users/pia/session_key", refresh.path)
        assertEquals(token, refresh.getHeader("Access-Token"))

        server.issueToken("pia")
        server.expireSessions("pia")
        assertEquals(400302, (queue.sendOnCurrentThread(stats) as Response.Failure).e.code)
    }

    /**
     * The params land in the query as 193 shows: scalar params first, then each list value
     * repeated under its own key, giving limit=5&ids=a&ids=b.
     */
    private class Get(override val url: String) : GetRequest {
        override val customHeader = mapOf("X-Trace" to "t1")
        override fun getParams() = mapOf("limit" to "5")
        override fun getParamsWithListValue() = mapOf("ids" to listOf("a", "b"))
    }

    private class Put(override val url: String) : PutRequest {
        override fun getRequestBody() = "{}".toRequestBody()
    }

    private class Patch(override val url: String) : PatchRequest {
        override fun getRequestBody() = "{}".toRequestBody()
    }

    private class Delete(override val url: String) : DeleteRequest

    @Test
    fun apiRequestsFollowTheirInterfaceAndCanBeCanceled() {
        connect("max")
        val key = queue.sessionManager.sessionKey
        // Drops statistics uploads so the list holds only the requests this test sends.
        val sent = { server.apiRequests.filter { !it.path!!.contains("statistics") } }
        // The server answers /v3/things with error 400201, which arrives as a Failure rather than
        // an exception; the Session-Key header matches the key from `connect`.
        val failure = queue.send(Get("/v3/things"), "g1").get(10, TimeUnit.SECONDS) as Response.Failure
        assertEquals(400201, failure.e.code)
        sent().last().let {
            assertEquals("GET", it.method)
            assertEquals("/v3/things?limit=5&ids=a&ids=b", it.path)
            assertEquals(key, it.getHeader("Session-Key"))
            assertEquals("t1", it.getHeader("X-Trace"))
        }
        // Each request goes out in a different way: blocking on this thread, through a callback,
        // and as a future. The order asserted at 203 shows all of them reach the server in turn.
        queue.sendOnCurrentThread(Put("/v3/things"))
        val patched = CompletableFuture<Response<JsonObject>>()
        queue.send(Patch("/v3/things"), null) { patched.complete(it) }
        patched.get(10, TimeUnit.SECONDS)
        queue.sendOnCurrentThread(Delete("/v3/things"))
        queue.sendOnCurrentThread(DummyRequest(OkHttpType.DEFAULT))
        assertEquals(listOf("GET", "PUT", "PATCH", "DELETE", "GET"), sent().map { it.method })
        // The DummyRequest goes out as a GET without a Session-Key header.
        assertNull(sent().last().getHeader("Session-Key"))

        // A 5 s delay keeps /v3/slow in flight, so it can be cancelled before any answer.
        server.apiDelayMillis = 5_000
        val slow = queue.send(Get("/v3/slow"), "s1")
        // While the request is in flight its id is known to the queue. Cancelling it cancels the
        // future and forgets the id, so a second cancel returns false.
        assertTrue(queue.isApiRequestedRequestId("s1"))
        assertTrue(queue.cancelRequest("s1"))
        assertTrue(slow.isCancelled)
        assertFalse(queue.isApiRequestedRequestId("s1"))
        assertFalse(queue.cancelRequest("s1"))
    }

    @Test
    fun answerThatIsNotJsonFailsWithTheHttpStatus() {
        connect("olga")
        server.apiTextStatus = 502
        assertEquals(502, (queue.sendOnCurrentThread(Get("/v3/things")) as Response.Failure).e.code)
        assertEquals(502, (queue.send(Get("/v3/things")).get(10, TimeUnit.SECONDS) as Response.Failure).e.code)
        val answer = CompletableFuture<Response<JsonObject>>()
        queue.send(Get("/v3/things"), null) { answer.complete(it) }
        assertEquals(502, (answer.get(10, TimeUnit.SECONDS) as Response.Failure).e.code)
    }

    @Test
    fun connectionStatsAreUploaded() {
        connect("ned")
        queue.disconnect {}
        // Polls until a ws:disconnect stat has arrived, then takes the first one.
        val stat = await("stats", { server.receivedStats.toList() }) { stats -> stats.any { it["stat_type"].asString == "ws:disconnect" } }
            .first { it["stat_type"].asString == "ws:disconnect" }
        assertEquals("explicit_disconnect", stat["data"].asJsonObject["error_description"].asString)
        assertEquals(queue.sessionManager.sessionKey, server.apiRequests.last().getHeader("Session-Key"))
    }

    @Test
    fun connectingAnotherUserEndsTheFirstUsersConnection() {
        connect("amy")
        connect("ben")
        expectEvents("connected:amy", "disconnected:amy", "connected:ben")
        queue.disconnect {}
        val types = { server.receivedStats.map { it["stat_type"].asString }.sorted() }
        await("stats", types) { it == listOf("ws:connect", "ws:connect", "ws:disconnect", "ws:disconnect") }
    }
}
