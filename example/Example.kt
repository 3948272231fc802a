package com.sendbird.android.example

import android.os.Looper
import com.sendbird.android.auth.SendbirdAuthContext
import com.sendbird.android.auth.network.RequestQueueImpl
import com.sendbird.android.handler.ConnectionHandler
import com.sendbird.android.handler.toAuthConnectionHandler
import com.sendbird.android.stub.ChatServerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue

/**
 * Connects to the chat server stand-in as an app would, prints the user and the connection
 * events, reconnects and disconnects. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Filled from callbacks on other threads and drained only on the test thread, so it is a
     * blocking queue.
     */
    private val events = LinkedBlockingQueue<String>()

    /**
     * Runs the main looper, where the app's handlers are called, and prints the events until one
     * starts with [last].
     */
    private fun printEventsUntil(last: String) {
        // The test gives up after 10 000 ms, and the error below fails it.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // Idling runs the messages already posted to the main looper, so handler events can
            // reach the queue.
            shadowOf(Looper.getMainLooper()).idle()
            // When nothing is queued yet, it sleeps 20 ms and loops back, so the looper keeps
            // being idled instead of the thread blocking on the queue.
            val event = events.poll() ?: continue.also { Thread.sleep(20) }
            println(event)
            if (event.startsWith(last)) return
        }
        error("no '$last' within 10 s")
    }

    @Test
    fun run() = ChatServerStandIn("example-app").start().use { server ->
        val context = SendbirdAuthContext(appId = "example-app", mainSdkVersion = "4.0.0", osVersion = "35")
        context.connectionHandlerBroadcaster.subscribe(object : ConnectionHandler {
            override fun onConnected(userId: String) { events.add("onConnected: $userId") }
            override fun onDisconnected(userId: String) { events.add("onDisconnected: $userId") }
            override fun onReconnectStarted() { events.add("onReconnectStarted") }
            override fun onReconnectSucceeded() { events.add("onReconnectSucceeded") }
            override fun onReconnectFailed() { events.add("onReconnectFailed") }
        }.toAuthConnectionHandler())
        val requestQueue = RequestQueueImpl(context)
        val token = server.issueToken("ada")

        // The server did not issue this token, so the callback's line carries the resulting error
        // code and message.
        requestQueue.connect("ada", "not-the-token", server.apiHost, server.wsHost, connectId = "example") { _, e ->
            events.add("connect with a wrong token: error ${e?.code} (${e?.message})")
        }
        printEventsUntil("connect with a wrong token")
        // Same user id and connectId as the failed attempt, so the existing state machine is
        // reused with the new token.
        requestQueue.connect("ada", token, server.apiHost, server.wsHost, connectId = "example") { user, e ->
            events.add("connected as ${user?.userId} (nickname ${user?.nickname}), error: $e")
        }
        printEventsUntil("onConnected")
        // The session key is set from the LOGI answer through saveLoginInfo once connected.
        println("session key from the server: ${requestQueue.sessionManager.sessionKey}")

        // This reconnects the current user's state machine, so the wait looks for
        // onReconnectSucceeded, not onConnected.
        requestQueue.reconnect()
        printEventsUntil("onReconnectSucceeded")
        requestQueue.disconnect { println("disconnect finished") }
        printEventsUntil("onDisconnected")
    }
}
