package com.sendbird.android.auth

import com.sendbird.android.auth.handler.AuthConnectionHandler
import com.sendbird.android.auth.network.RequestQueueImpl
import com.sendbird.android.auth.network.connection.state.ConnectedState
import com.sendbird.android.auth.network.connection.state.InitializedState
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.stub.ChatServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConnectionJobsTest {
    private lateinit var server: ChatServerStandIn
    private lateinit var context: SendbirdAuthContext
    private lateinit var queue: RequestQueueImpl
    private val events = LinkedBlockingQueue<String>()

    @Before
    fun setUp() {
        server = ChatServerStandIn("app-1").start()
        context = SendbirdAuthContext("app-1", "4.0.0", "35")
        context.connectionHandlerBroadcaster.subscribe(object : AuthConnectionHandler {
            override fun onConnected(userId: String) { events.add("connected:$userId") }
            override fun onDisconnected(userId: String) { events.add("disconnected:$userId") }
            override fun onReconnectStarted() { events.add("reconnectStarted") }
            override fun onReconnectSucceeded() { events.add("reconnectSucceeded") }
            override fun onReconnectFailed() { events.add("reconnectFailed") }
        })
        queue = RequestQueueImpl(context)
    }

    @After
    fun tearDown() {
        queue.connectionStateManager.destroy()
        server.close()
    }

    private fun connect(userId: String, token: String?): Pair<AuthUser?, SendbirdException?> {
        val result = CompletableFuture<Pair<AuthUser?, SendbirdException?>>()
        queue.connect(userId, token, server.apiHost, server.wsHost, connectId = "c1") { user, e -> result.complete(user to e) }
        return result.get(10, TimeUnit.SECONDS)
    }

    private fun nextEvent() = events.poll(10, TimeUnit.SECONDS)

    @Test
    fun connectLogsInWithTheServersUser() {
        val (user, e) = connect("alice", server.issueToken("alice"))
        assertNull(e)
        assertEquals("alice", user?.userId)
        assertEquals("connected:alice", nextEvent())
        assertTrue(queue.connectionStateManager.currentSocketState.get() is ConnectedState)
        assertTrue(queue.sessionManager.hasSessionKey)
        assertEquals(AuthConnectionState.OPEN, queue.connectionState)
    }

    @Test
    fun serverCloseReconnectsWithTheSessionKey() {
        server.retryIntervalSec = 0.05
        connect("carol", server.issueToken("carol"))
        assertEquals("connected:carol", nextEvent())
        val start = System.currentTimeMillis()
        server.restart()
        assertEquals("reconnectStarted", nextEvent())
        assertEquals("reconnectSucceeded", nextEvent())
        println("reconnect took ${System.currentTimeMillis() - start}")
    }

    @Test
    fun wrongTokenEndsWithTheServersCode() {
        server.issueToken("bob")
        val (user, e) = connect("bob", "wrong")
        assertNull(user)
        assertEquals(400302, e?.code)
        assertEquals(InitializedState, queue.connectionStateManager.currentSocketState.get())
    }
}
