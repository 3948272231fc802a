/*
 * Runs whole connection flows through the base class's queue and server: connect, wrong token,
 * disconnect, reconnect and its limit, closing only the socket, background and network changes,
 * missing pongs, command acks, and delivery to a public handler. Events from the base handler are
 * read with expectEvents. State and socket counts that change later are polled with await.
 */
package com.sendbird.android.auth

import android.os.Looper
import com.google.gson.JsonObject
import com.sendbird.android.auth.internal.utils.Response
import com.sendbird.android.auth.network.commands.CommandType
import com.sendbird.android.auth.network.commands.ws.ReceiveSBCommand
import com.sendbird.android.auth.network.commands.ws.SendSBCommand
import com.sendbird.android.auth.network.commands.ws.UserEventCommand
import com.sendbird.android.auth.network.connection.state.ConnectedState
import com.sendbird.android.auth.network.connection.state.ExternalDisconnectedState
import com.sendbird.android.auth.network.connection.state.InitializedState
import com.sendbird.android.auth.network.connection.state.InternalDisconnectedState
import com.sendbird.android.handler.ConnectionHandler
import com.sendbird.android.handler.toAuthConnectionHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : StandInTestBase() {
    @Test
    fun connectLogsInWithTheServersUser() {
        val (user, e) = connect("alice")
        assertNull(e)
        assertEquals("alice", user?.userId)
        expectEvents("connected:alice")
        assertTrue(state is ConnectedState)
        assertEquals(AuthConnectionState.OPEN, queue.connectionState)
        assertEquals(user, context.currentUser)
        // The retry interval comes from the server's LOGI: 0.05 s as set in the base class becomes
        // 50 ms.
        assertEquals(server.retryIntervalSec * 1000, context.connectionConfig.retryInterval.toDouble(), 0.0)
    }

    @Test
    fun wrongTokenEndsWithTheServersCode() {
        server.issueToken("bob")
        val (user, e) = connect("bob", "wrong")
        assertNull(user)
        assertEquals(400302, e?.code)
        // A failed connect ends in InitializedState with the connection CLOSED.
        assertEquals(InitializedState, state)
        assertEquals(AuthConnectionState.CLOSED, queue.connectionState)
    }

    @Test
    fun disconnectLogsOutAndClosesTheSocket() {
        connect("dora")
        expectEvents("connected:dora")
        val handlerCalled = CompletableFuture<Unit>()
        queue.disconnect { handlerCalled.complete(Unit) }
        expectEvents("disconnected:dora")
        assertEquals(InitializedState, state)
        // The socket closes after the disconnect event, so the count is polled.
        await("open sockets", { server.openSocketCount }) { it == 0 }
        handlerCalled.get(10, TimeUnit.SECONDS)
    }

    /**
     * A restart brings reconnectStarted then reconnectSucceeded. With sockets refused the
     * reconnect gives up and the state stays InternalDisconnectedState. An explicit reconnect
     * returns true and succeeds once sockets are accepted again.
     */
    @Test
    fun reconnectUsesTheSessionKeyAndGivesUpPastMaxRetryCount() {
        connect("carol")
        expectEvents("connected:carol")
        server.restart()
        expectEvents("reconnectStarted", "reconnectSucceeded")
        assertTrue(state is ConnectedState)

        server.acceptSockets = false
        server.restart()
        expectEvents("reconnectStarted", "reconnectFailed")
        assertTrue(state is InternalDisconnectedState)

        server.acceptSockets = true
        assertTrue(queue.reconnect())
        expectEvents("reconnectStarted", "reconnectSucceeded")
    }

    @Test
    fun disconnectWebSocketThenConnectAgain() {
        connect("erin")
        expectEvents("connected:erin")
        // Closing only the socket leaves ExternalDisconnectedState, from which a plain connect
        // works again.
        queue.disconnectWebSocket {}
        assertEquals(ExternalDisconnectedState, state)
        await("open sockets", { server.openSocketCount }) { it == 0 }
        assertEquals("erin", connect("erin").first?.userId)
        assertTrue(state is ConnectedState)
    }

    @Test
    fun backgroundAndNetworkLossCloseTheSocketAndComingBackReconnects() {
        connect("finn")
        expectEvents("connected:finn")
        queue.onEnterBackground()
        await("state", { state }) { it is InternalDisconnectedState }
        await("open sockets", { server.openSocketCount }) { it == 0 }
        queue.onEnterForeground()
        expectEvents("reconnectStarted", "reconnectSucceeded")

        queue.onNetworkDisconnected()
        await("state", { state }) { it is InternalDisconnectedState }
        queue.onNetworkConnected()
        expectEvents("reconnectStarted", "reconnectSucceeded")

        context.networkAwarenessReconnection = false
        queue.onNetworkDisconnected()
        queue.onNetworkConnected()
        // Gives a reconnect 200 ms to start if it were going to, before the state is checked.
        Thread.sleep(200)
        assertTrue(state is InternalDisconnectedState)
    }

    @Test
    fun missingPongEndsTheSocketAndReconnects() {
        server.pingIntervalSec = 0.05
        server.pongTimeoutSec = 0.15
        connect("gus")
        expectEvents("connected:gus")
        await("pings", { server.receivedFrames.count { it.startsWith("PING") } }) { it >= 5 }
        assertTrue(state is ConnectedState)
        assertTrue(events.isEmpty())

        server.answerPing = false
        assertEquals("reconnectStarted", nextEvent())
        server.answerPing = true
        assertEquals("reconnectSucceeded", nextEvent())
    }

    @Test
    fun commandAckReachesItsHandler() {
        connect("hana")
        val answer = CompletableFuture<Response<ReceiveSBCommand>>()
        val command = SendSBCommand(CommandType.USEV, JsonObject().apply { addProperty("event", "typing") })
        queue.send(false, command) { answer.complete(it) }
        val ack = (answer.get(10, TimeUnit.SECONDS) as Response.Success).value
        assertTrue(ack is UserEventCommand)
        assertEquals(command.requestId, ack.requestId)
        assertEquals("typing", ack.json["event"].asString)
    }

    @Test
    fun publicConnectionHandlerGetsEachEventOnTheMainThread() {
        val received = mutableListOf<String>()
        val onMainThread = mutableListOf<Boolean>()
        context.connectionHandlerBroadcaster.subscribe(object : ConnectionHandler {
            private fun add(event: String) {
                received.add(event)
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper())
            }
            override fun onConnected(userId: String) = add("connected:$userId")
            override fun onDisconnected(userId: String) = add("disconnected:$userId")
            override fun onReconnectStarted() = add("reconnectStarted")
            override fun onReconnectSucceeded() = add("reconnectSucceeded")
            override fun onReconnectFailed() = add("reconnectFailed")
        }.toAuthConnectionHandler())
        connect("ivy")
        expectEvents("connected:ivy")
        // A reconnect while connected still emits reconnectStarted and reconnectSucceeded.
        queue.reconnect()
        expectEvents("reconnectStarted", "reconnectSucceeded")
        server.acceptSockets = false
        queue.reconnect()
        expectEvents("reconnectStarted", "reconnectFailed")
        queue.disconnect {}
        expectEvents("disconnected:ivy")

        assertEquals(emptyList<String>(), received)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("connected:ivy", "reconnectStarted", "reconnectSucceeded", "reconnectStarted", "reconnectFailed", "disconnected:ivy"),
            received
        )
        assertTrue(onMainThread.all { it })
    }
}
