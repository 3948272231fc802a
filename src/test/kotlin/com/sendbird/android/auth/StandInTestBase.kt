/*
 * Gives each test a fresh server, context and request queue, all joined as the production code
 * joins them. A subscribed handler turns every connection event into a string in `events`. After
 * each test, the state manager is destroyed and the server closed. Helpers block on connect, read
 * events with a 10 s limit, and poll any value until it meets a condition.
 */
package com.sendbird.android.auth

import com.sendbird.android.auth.handler.AuthConnectionHandler
import com.sendbird.android.auth.network.RequestQueueImpl
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.stub.ChatServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A RequestQueueImpl on a context, as the SDK joins them, against the chat server stand-in; the
 * connection events the context broadcasts are queued in [events].
 */
abstract class StandInTestBase {
    internal lateinit var server: ChatServerStandIn
    internal lateinit var context: SendbirdAuthContext
    internal lateinit var queue: RequestQueueImpl
    val events = LinkedBlockingQueue<String>()

    @Before
    fun startStandIn() {
        server = ChatServerStandIn("app-1").start()
        // A 0.05 s retry interval keeps reconnects in tests short; ConnectionTest checks that it
        // reaches the config as 50 ms.
        server.retryIntervalSec = 0.05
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
    fun stopStandIn() {
        queue.connectionStateManager.destroy()
        server.close()
    }

    /**
     * By default the server issues a fresh token for the user. Blocks up to 10 s on the connect
     * callback.
     */
    internal fun connect(userId: String, token: String? = server.issueToken(userId)): Pair<AuthUser?, SendbirdException?> {
        val result = CompletableFuture<Pair<AuthUser?, SendbirdException?>>()
        queue.connect(userId, token, server.apiHost, server.wsHost, connectId = "c-$userId") { user, e -> result.complete(user to e) }
        return result.get(10, TimeUnit.SECONDS)
    }

    /**
     * Null after 10 s without an event, so expectEvents then fails by comparing the expected event
     * with null.
     */
    fun nextEvent(): String? = events.poll(10, TimeUnit.SECONDS)

    fun expectEvents(vararg expected: String) = expected.forEach { assertEquals(it, nextEvent()) }

    /**
     * Polls every 10 ms for up to 10 s and returns the first value that meets `until`. On timeout
     * it fails with a fresh read in the message.
     */
    fun <T> await(what: String, read: () -> T, until: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            read().let { if (until(it)) return it }
            Thread.sleep(10)
        }
        throw AssertionError("$what: still ${read()}")
    }

    /**
     * The state the manager holds right now; tests await it where it changes later.
     */
    internal val state get() = queue.connectionStateManager.currentSocketState.get()
}
