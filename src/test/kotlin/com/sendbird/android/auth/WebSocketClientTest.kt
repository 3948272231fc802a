/*
 * Runs the WebSocket client against an OkHttp MockWebServer that upgrades each queued request to a
 * WebSocket and plays frames from its onOpen callback. The client's listener adds every delivered
 * payload to a blocking queue, and the tests poll that queue with a timeout to check the payloads
 * in order. serve enqueues one upgrade response per connection, so a test that connects twice must
 * serve twice. After each test, stop disconnects the client and shuts down the server.
 */
package com.sendbird.android.auth

import com.sendbird.android.auth.internal.utils.Either
import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.auth.network.ws.WebSocketClientEventListener
import com.sendbird.android.auth.network.ws.WebSocketClientImpl
import com.sendbird.android.exception.SendbirdException
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import okio.GzipSink
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class WebSocketClientTest {
    private val server = MockWebServer()
    private val received = LinkedBlockingQueue<String>()
    private val client = WebSocketClientImpl(SendbirdAuthContext("app", "4.0.0", "35")).apply {
        subscribe(object : WebSocketClientEventListener {
            override fun onOpened(webSocketId: String, dnsLookUpResult: DnsLookUpResult?) {}
            override fun onMessage(webSocketId: String, payload: String) { received.add(payload) }
            override fun onClosed(webSocketId: String, unexpectedly: Boolean, e: SendbirdException, code: Int) {}
            override fun onError(webSocketId: String, unexpectedly: Boolean, dnsLookUpResult: DnsLookUpResult?, e: SendbirdException) {}
        })
    }
    private val wsUrl get() = "ws://${server.hostName}:${server.port}"

    private fun serve(onOpen: (WebSocket) -> Unit = {}) = server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = onOpen(webSocket)
        // Replies to a close with the same code, so a close started by the client completes on
        // both sides.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
    }))

    @After
    fun stop() {
        client.disconnect()
        server.shutdown()
    }

    @Test
    fun textFramesSplitAtNewlinesAndGzipFramesAreUnzipped() {
        // Gzip-compresses a two-line text into bytes, which are sent below as a binary frame.
        val zipped = Buffer().also { GzipSink(it).buffer().use { sink -> sink.writeUtf8("LOGI{}\n{}") } }.readByteString()
        serve { ws ->
            ws.send("a\nb")
            // Finishes the partial b left by the first frame, so the client delivers bc instead of
            // b and c.
            ws.send("c\n")
            // The unzipped text is delivered as one payload with its newline kept, not split the
            // way a text frame is.
            ws.send(zipped)
            // A binary frame that is not gzip data produces no payload: the fourth payload
            // expected is end.
            ws.send("not gzip".encodeUtf8())
            ws.send("end\n")
        }
        client.connect(Either.Left("u1" to "t1"), wsUrl)
        // List(4) polls four times in order; a payload that never arrives shows up as null after
        // the ten-second wait.
        assertEquals(listOf("a", "bc", "LOGI{}\n{}", "end"), List(4) { received.poll(10, SECONDS) })
    }

    @Test
    fun aPartialMessageOfTheLastSocketDoesNotStartTheNextSocketsMessage() {
        // The first socket leaves part unfinished after the complete one.
        serve { it.send("one\npart") }
        serve { it.send("LOGI{}\n") }
        client.connect(Either.Left("u1" to "t1"), wsUrl)
        assertEquals("one", received.poll(10, SECONDS))
        client.disconnect()
        client.connect(Either.Left("u1" to "t1"), wsUrl)
        // The second socket's first payload is LOGI{} on its own, so the leftover part was dropped
        // at disconnect, not put in front.
        assertEquals("LOGI{}", received.poll(10, SECONDS))
    }

    @Test
    fun tokenAndSessionKeyGoInTheirHeaders() {
        serve()
        serve()
        client.connect(Either.Left("u1" to "t1"), wsUrl)
        val byToken = server.takeRequest(10, SECONDS)!!
        assertEquals("t1", byToken.getHeader("SENDBIRD-WS-TOKEN"))
        // The ampersands on both sides show user_id is passed as a query parameter that is neither
        // first nor last.
        assertTrue(byToken.path!!.contains("&user_id=u1&"))
        client.disconnect()
        // Either.Right carries a session key instead of the user id and token pair.
        client.connect(Either.Right("key1"), wsUrl)
        val byKey = server.takeRequest(10, SECONDS)!!
        assertEquals("key1", byKey.getHeader("SENDBIRD-WS-AUTH"))
        // A connection made with a key must not send the token header at all.
        assertNull(byKey.getHeader("SENDBIRD-WS-TOKEN"))
    }
}
