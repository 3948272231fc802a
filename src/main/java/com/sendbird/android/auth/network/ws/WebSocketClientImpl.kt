/*
 * Keeps at most one OkHttp WebSocket open at a time, sends encoded commands over it and reports
 * open, message, close and error events to registered listeners. connect() builds the request,
 * tags the new socket with a random id and its own DNS copy, and makes it the current socket.
 * Every OkHttp callback first compares its socket's id with the current socket's id, so a socket
 * that has been replaced cannot change the shared state. All events are passed to listeners
 * through one single-thread executor, and a pinger closes the current socket when a pong times
 * out.
 */
package com.sendbird.android.auth.network.ws

import androidx.annotation.VisibleForTesting
import com.sendbird.android.auth.SendbirdAuthContext
import com.sendbird.android.auth.internal.Broadcaster
import com.sendbird.android.auth.internal.Publisher
import com.sendbird.android.auth.internal.utils.Either
import com.sendbird.android.auth.internal.utils.NamedExecutors
import com.sendbird.android.auth.internal.utils.appendIfNotNull
import com.sendbird.android.auth.internal.utils.gunzip
import com.sendbird.android.auth.log.AuthInternalLogLevel
import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.log.PredefinedTag
import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.auth.network.SendbirdDns
import com.sendbird.android.auth.network.client.Pinger
import com.sendbird.android.auth.network.commands.ws.SendSBCommand
import com.sendbird.android.exception.SendbirdConnectionClosedException
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.exception.SendbirdNetworkException

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

// A wrapper of OkHttp websocket to send/receive messages
internal class WebSocketClientImpl(
    private val context: SendbirdAuthContext,
    private val broadcaster: Broadcaster<WebSocketClientEventListener> = Broadcaster(),
    private val dns: SendbirdDns = SendbirdDns(useDnsFallback = context.useDnsFallback)
) : WebSocketClient, Publisher<WebSocketClientEventListener> by broadcaster {

    /**
     * The current socket, or null when none is open; callbacks compare their socket's id against
     * this one's to tell a live socket from a replaced one.
     */
    @VisibleForTesting
    var webSocket: WebSocket? = null
    /**
     * Holds text frames until a newline arrives, so one message may span several frames; any
     * unfinished tail stays here for the next frame.
     */
    private val recvBuffer = StringBuffer()

    /**
     * A single thread, so listeners get events in the order they were queued and never on OkHttp's
     * own threads.
     */
    private val dispatcher = NamedExecutors.newSingleThreadExecutor("wsci-d")

    /**
     * Set by disconnect() and reset by connect(); its negation becomes the "unexpectedly" flag on
     * close and error events.
     */
    @VisibleForTesting
    internal val isDisconnectCalled = AtomicBoolean(false)
    /**
     * A read timeout of 0 disables it, so an idle socket is only detected by the pinger; connect()
     * derives a per-connection client from this one.
     */
    private val baseOkHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(
                context.authOptions.connectionTimeout.value,
                TimeUnit.SECONDS
            )
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .proxySelector(object : ProxySelector() {
                // Falls back to a direct connection when no system proxy selector is available
                override fun select(uri: URI?): List<Proxy> =
                    ProxySelector.getDefault()?.select(uri) ?: listOf(Proxy.NO_PROXY)

                // Failed proxy routes are ignored.
                override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
            })
            .build()
    }
    /**
     * IDLE until the first connect(); CONNECTING in connect(), CONNECTED in onOpen for the current
     * socket, CLOSED whenever closeCurrentSocket() drops a socket or request building fails.
     */
    private val connectionState = AtomicReference(
        WebSocketClient.State.IDLE
    )


    /**
     * The interval and timeout are read through lambdas on each use, so config changes take effect
     * without rebuilding the pinger; pings go through send(), which throws when no socket exists.
     */
    private val pinger: Pinger by lazy {
        Pinger(
            context,
            { context.connectionConfig.pingInterval },
            { context.connectionConfig.pongTimeout },
            { command -> send(command) },
            // Treats a pong timeout as a failure of the current socket
            { e ->
                webSocket?.let { timedOutSocket ->
                    val timedOutSocketId = timedOutSocket.webSocketId
                    // The id and DNS result are captured first because closeCurrentSocket() sets
                    // webSocket to null.
                    val dnsLookUpResult = timedOutSocket.sendbirdDns?.dnsLookUpResult
                    closeCurrentSocket()
                    // If the socket has no id, nothing is dispatched for this timeout.
                    if (timedOutSocketId != null) {
                        dispatchOnError(timedOutSocketId, !isDisconnectCalled.get(), dnsLookUpResult, e)
                    }
                }
            }
        )
    }

    // This lock is for preventing calling webSocketListener's callbacks while creating a new web socket
    private val webSocketCreationLock = Any()
    /**
     * One listener serves every socket this client creates; the socket's side-map id is what tells
     * them apart.
     */
    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Blocks until connect() has stored the id and assigned webSocket; without this, an
            // early onOpen could find no id and return, or mismatch and close the new socket.
            synchronized(webSocketCreationLock) {}
            Logger.dev("onOpen instance : ${this@WebSocketClientImpl}, ${webSocket.sendbirdDns?.dnsLookUpResult}")

            val responseWebSocketId = webSocket.webSocketId
            if (responseWebSocketId == null) {
                Logger.dev("onOpen() Cannot find the webSocketId")
                return
            }
            // Only the current socket may mark the client CONNECTED; an open arriving from an
            // older socket just closes that socket.
            if (responseWebSocketId == this@WebSocketClientImpl.webSocket?.webSocketId) {
                connectionState.set(WebSocketClient.State.CONNECTED)
                // No handshake is present for a plain, non-TLS connection, so nothing is logged
                // then.
                response.handshake?.let { handshake ->
                    val tlsVer = handshake.tlsVersion.javaName
                    Logger.dt(PredefinedTag.CONNECTION, "Socket opened: TLS version = $tlsVer")
                }
                dispatchOnOpen(responseWebSocketId, webSocket.sendbirdDns?.dnsLookUpResult)
            } else {
                closeSocket(webSocket)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Any incoming frame counts as activity for the pinger.
            pinger.onActive()
            val webSocketId = webSocket.webSocketId
            if (webSocketId == null) {
                Logger.dev("onMessage(webSocket: $webSocket, text). WebSocketId is null.")
                return
            }
            // Example: frames "ab" then "c\nde\nf" dispatch "abc" and "de", leaving "f" buffered.
            recvBuffer.append(text)
            while (true) {
                val index = recvBuffer.indexOf("\n")
                if (index < 0) {
                    return
                }
                val message = recvBuffer.substring(0, index)
                // index + 1 also removes the newline itself.
                recvBuffer.delete(0, index + 1)
                dispatchOnMessage(webSocketId, message)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            pinger.onActive()
            val webSocketId = webSocket.webSocketId
            if (webSocketId == null) {
                Logger.dev("onMessage(webSocket: $webSocket, bytes). WebSocketId is null.")
                return
            }
            // Binary frames are not buffered; each is unzipped whole on the dispatcher thread.
            dispatchOnMessage(webSocketId, bytes.toByteArray())
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(webSocketCreationLock) {}
            Logger.logOnlyMostDetailedLevel(
                PredefinedTag.CONNECTION,
                AuthInternalLogLevel.DEBUG to "Socket closed",
                AuthInternalLogLevel.DEV to "WebSocketClient[${System.identityHashCode(this)}] onClosed(code: $code, reason: $reason) - disconnectCalled=${isDisconnectCalled.get()}"
            )
            val responseWebSocketId = webSocket.webSocketId

            if (responseWebSocketId == null) {
                Logger.dev("onClosed(webSocket: $webSocket) Cannot find the webSocketId")
                return
            }

            val currentWebSocketId = this@WebSocketClientImpl.webSocket?.webSocketId
            Logger.dev("onClosed(webSocket: $webSocket, currentWebSocketId: $currentWebSocketId, triggeredWebSocketId : $responseWebSocketId)")

            // Only the current socket resets the shared state; a stale socket's close is still
            // reported, under its own id.
            if (currentWebSocketId == responseWebSocketId) {
                closeCurrentSocket()
            }
            // Reported as unexpected unless disconnect() was called after the last connect().
            dispatchOnClosed(
                responseWebSocketId,
                !isDisconnectCalled.get(),
                SendbirdException(
                    message = "WS connection closed by server. $code",
                    code = 800200
                ),
                code
            )
            // Drops the side-map entries, so any later callback for this socket stops at the
            // null-id check and is not reported twice.
            webSocket.webSocketId = null
            webSocket.sendbirdDns = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Same wait as in onOpen, so a failure during creation sees the stored id.
            synchronized(webSocketCreationLock) {}
            Logger.logOnlyMostDetailedLevel(
                PredefinedTag.CONNECTION,
                AuthInternalLogLevel.DEBUG to "Socket closed",
                AuthInternalLogLevel.DEV to "WebSocketClient[${System.identityHashCode(this)}] onFailed - disconnectCalled=${isDisconnectCalled.get()}, $t, $response"
            )
            val responseWebSocketId = webSocket.webSocketId
            if (responseWebSocketId == null) {
                Logger.dev("onFailure(webSocket: $webSocket) Cannot find the webSocketId")
                return
            }

            val currentWebSocketId = this@WebSocketClientImpl.webSocket?.webSocketId
            Logger.dev("onFailure(webSocket: $webSocket, currentWebSocketId: $currentWebSocketId, triggeredWebSocketId : $responseWebSocketId, dnsLookUpResult: ${webSocket.sendbirdDns?.dnsLookUpResult}")

            if (currentWebSocketId == responseWebSocketId) {
                closeCurrentSocket()
            }

            dispatchOnError(
                responseWebSocketId,
                !isDisconnectCalled.get(),
                webSocket.sendbirdDns?.dnsLookUpResult,
                SendbirdNetworkException(message = "Socket onFailure() called by $t", cause = t)
            )
            webSocket.webSocketId = null
            webSocket.sendbirdDns = null
        }
    }

    /**
     * Concurrent maps because OkHttp callbacks, connect() and the pinger touch them from different
     * threads.
     */
    private val webSocketIds = ConcurrentHashMap<WebSocket, String>()
    private val dnsMap = ConcurrentHashMap<WebSocket, SendbirdDns>()
    /**
     * Ids and DNS data live in side maps keyed by socket, because the OkHttp WebSocket cannot hold
     * extra fields. Setting null removes the entry. Entries are removed once the socket's closed or
     * failed event has been dispatched.
     */
    var WebSocket.webSocketId: String?
        get() = webSocketIds[this]
        set(value) {
            if (value == null) {
                webSocketIds.remove(this)
            } else {
                webSocketIds[this] = value
            }
        }
    var WebSocket.sendbirdDns: SendbirdDns?
        get() = dnsMap[this]
        set(value) {
            if (value == null) {
                dnsMap.remove(this)
            } else {
                dnsMap[this] = value
            }
        }


    /**
     * Synchronized on the instance together with disconnect(), so connecting and disconnecting
     * never interleave.
     */
    @Synchronized
    override fun connect(tokenOrKey: Either<Pair<String, String?>, String>, wsHostUrl: String): String? {
        Logger.logOnlyMostDetailedLevel(
            PredefinedTag.CONNECTION,
            AuthInternalLogLevel.DEBUG to "connect(userId: ${tokenOrKey.left?.first}, wsHostUrl: $wsHostUrl, ${context.useDnsFallback})",
            AuthInternalLogLevel.INTERNAL to "connect(userId: ${tokenOrKey.left?.first}, wsHostUrl: $wsHostUrl, ${context.useDnsFallback})"
        )
        if (context.appId.isEmpty()) {
            throw SendbirdException(
                message = "Application ID is not set. Initialize SendbirdChat class.",
                code = 800100
            )
        }

        // A request made while a socket is pending or open starts nothing and returns that
        // socket's id.
        if (connectionState.get() == WebSocketClient.State.CONNECTING || connectionState.get() == WebSocketClient.State.CONNECTED) {
            Logger.dt(
                PredefinedTag.CONNECTION,
                "connect() abort connection request. current connectionState: ${connectionState.get()}"
            )
            return webSocket?.webSocketId
        }

        // Each connection gets its own DNS copy, so the lookup result later reported belongs to
        // this socket.
        val dns = dns.copy()
        // The timeout is read again because the options may have changed since the base client was
        // built.
        val okHttpClient = baseOkHttpClient.newBuilder()
            .dns(dns)
            .connectTimeout(context.authOptions.connectionTimeout.value, TimeUnit.SECONDS)
            .build()

        connectionState.set(WebSocketClient.State.CONNECTING)
        // Cleared so that closes of the new socket count as unexpected until disconnect() is
        // called again.
        isDisconnectCalled.set(false)

        val connectionId = UUID.randomUUID().toString()

        try {
            synchronized(webSocketCreationLock) {
                // Any previous socket is closed first. Its later callbacks then fail the id
                // comparison and cannot change the state. A partial message it left behind is
                // dropped, so it does not start the new socket's first message.
                closeCurrentSocket()
                recvBuffer.setLength(0)
                // OkHttp starts connecting at once, and callbacks may fire before the id is
                // stored; the lock they wait on covers this gap.
                val socket = okHttpClient.newWebSocket(makeRequest(tokenOrKey, wsHostUrl), webSocketListener)
                Logger.dev("WebSocket instance has been created[$socket]. ID = $connectionId")
                socket.webSocketId = connectionId
                socket.sendbirdDns = dns
                webSocket = socket
                return connectionId
            }
        } catch (e: SendbirdException) {
            Logger.d("makeRequest exception: ${e.message}")
            connectionState.set(WebSocketClient.State.CLOSED)
            throw e
        }
    }

    @Synchronized
    override fun disconnect() {
        Logger.dt(
            PredefinedTag.CONNECTION, "Socket disconnect()"
        )
        // Returns without setting the flag when already CLOSED; from IDLE it sets the flag, and
        // closeCurrentSocket() returns early because there is no socket.
        if (connectionState.get() == WebSocketClient.State.CLOSED) {
            Logger.dt(PredefinedTag.CONNECTION, "++ socket is already disconnected()")
            return
        }
        // Set before closing, so the close or failure event this triggers is reported as expected.
        isDisconnectCalled.set(true)
        closeCurrentSocket()
    }

    /**
     * Encodes the command and writes it to the current socket; OkHttp's boolean result is only
     * logged, so a rejected frame does not raise an error here.
     */
    override fun send(command: SendSBCommand) {
        val msg = command.encode()
        Logger.dt(PredefinedTag.CONNECTION, "Socket send: $msg")
        webSocket?.let { socket ->
            try {
                val result = socket.send(msg)
                Logger.d("Socket send(command: ${command::class.java.simpleName}) result: $result")
            } catch (e: Exception) {
                throw SendbirdException(
                    e,
                    800210
                )
            }
        } ?: run {
            // Raised when no socket exists, for example after disconnect() or before connect().
            throw SendbirdConnectionClosedException("Websocket null when trying to send a command $command.")
        }
    }

    /**
     * Builds the handshake request with client headers, the token or key, and the query URL; any
     * failure becomes a SendbirdException with code 800110.
     */
    private fun makeRequest(
        tokenOrKey: Either<Pair<String, String?>, String>,
        wsHostUrl: String
    ): Request {
        Logger.internalLog(
            PredefinedTag.CONNECTION,
            "++ wsHost : $wsHostUrl"
        )
        try {
            val urlParams = ConnectRequestUrlParams(context, tokenOrKey.left?.first)
            val url = createUrl(wsHostUrl, urlParams).toString()
            logRequest(urlParams, url)

            return Request.Builder()
                .header("User-Agent", "Jand/${context.mainSdkVersion}")
                .header("Request-Sent-Timestamp", System.currentTimeMillis().toString())
                .addTokenOrKey(tokenOrKey)
                .url(url)
                .build()
        } catch (exception: Exception) {
            throw SendbirdException(
                exception,
                800110
            )
        }
    }

    /**
     * Left carries a pair whose first value is logged as the user id and whose optional second
     * value goes in the token header, which is omitted when absent; Right carries a single value
     * sent as the auth header.
     */
    private fun Request.Builder.addTokenOrKey(tokenOrKey: Either<Pair<String, String?>, String>) = when (tokenOrKey) {
        is Either.Left -> tokenOrKey.value.second?.let {
            this.header(
                "SENDBIRD-WS-TOKEN",
                it
            )
        } ?: this
        is Either.Right -> this.header(
            "SENDBIRD-WS-AUTH",
            tokenOrKey.value
        )
    }

    /**
     * DEBUG logs the parameter object, while the INTERNAL level logs the full URL.
     */
    private fun logRequest(urlParams: ConnectRequestUrlParams, originalUrl: String) {
        Logger.logOnlyMostDetailedLevel(
            PredefinedTag.CONNECTION,
            AuthInternalLogLevel.DEBUG to "Socket connect url: $urlParams",
            AuthInternalLogLevel.INTERNAL to "Socket connect url: $originalUrl"
        )
    }

    /**
     * Appends "/?p=Android" and then "&"-joined query pairs to the host; optional values that are
     * null are left out entirely.
     */
    private fun createUrl(wsHostUrl: String, urlParams: ConnectRequestUrlParams): StringBuilder {
        return wsHostUrl.let {
            StringBuilder(it)
        }.apply {
            append("/?p=Android")
            append("&pv=${context.osVersion}")
            append("&sv=${context.mainSdkVersion}")
            append("&ai=${context.appId}")
            appendIfNotNull(urlParams.appVersion) { "&av=$it" }
            append("&SB-User-Agent=${urlParams.extensionUserAgent}")
            append("&include_extra_data=${urlParams.additionalData}")
            appendIfNotNull(urlParams.sbSdkUserAgent) { "&SB-SDK-User-Agent=$it" }
            appendIfNotNull(urlParams.userId) { "&user_id=$it" }
            append("&active=${urlParams.active}")
            appendIfNotNull(urlParams.expiringSession) { "&expiring_session=$it" }
            append("&include_poll_details=1") // This value is fixed to 1.
            appendIfNotNull(urlParams.useLocalCache) { "&use_local_cache=$it" }
            append("&pmce=${context.compressionType.code}")
            // The flag is only added when enabled; there is no "=0" form.
            if (urlParams.useUIKitConfig) {
                append("&uikit_config=1")
            }
            append("&config_ts=${urlParams.configTs}")
        }
    }

    /**
     * Stops the pinger, closes the socket and marks the client CLOSED; with no current socket it
     * does nothing and leaves the state unchanged.
     */
    private fun closeCurrentSocket() {
        Logger.dt(
            PredefinedTag.CONNECTION, ">> WebSocketClientImpl::closeCurrentSocket(). socket: $webSocket"
        )
        val closedSocket = webSocket ?: return

        pinger.stop()
        closeSocket(closedSocket)

        // Cleared after closing, so callbacks from the closed socket now fail the id comparison.
        webSocket = null
        connectionState.set(WebSocketClient.State.CLOSED)
    }

    /**
     * Tries a normal close with code 1000, then cancels in finally so the socket is torn down even
     * if close() throws.
     */
    private fun closeSocket(webSocket: WebSocket) {
        Logger.dev("closeSocket(webSocket: $webSocket, webSocketId: ${webSocket.webSocketId}")
        try {
            webSocket.close(1000, "")
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            webSocket.cancel()
        }
        Logger.dev("closeSocket(webSocket: $webSocket) finished.")
    }

    /**
     * Each dispatch queues the broadcast on the single dispatcher thread and returns at once.
     */
    private fun dispatchOnOpen(webSocketId: String, dnsLookUpResult: DnsLookUpResult?) {
        dispatcher.execute {
            broadcaster.broadcast { it.onOpened(webSocketId, dnsLookUpResult) }
        }
    }

    private fun dispatchOnMessage(webSocketId: String, payload: String) {
        dispatcher.execute {
            broadcaster.broadcast { it.onMessage(webSocketId, payload) }
        }
    }

    /**
     * If gunzip returns null, the message is dropped without notifying listeners.
     */
    private fun dispatchOnMessage(webSocketId: String, bytePayload: ByteArray) {
        dispatcher.execute {
            (bytePayload.gunzip() ?: return@execute).let {
                broadcaster.broadcast { listener -> listener.onMessage(webSocketId, it) }
            }
        }
    }

    private fun dispatchOnClosed(webSocketId: String, unexpectedly: Boolean, e: SendbirdException, code: Int) {
        dispatcher.execute {
            broadcaster.broadcast { it.onClosed(webSocketId, unexpectedly, e, code) }
        }
    }

    /**
     * Also called by the pinger's timeout handler, not only from onFailure.
     */
    @VisibleForTesting
    internal fun dispatchOnError(webSocketId: String, unexpectedly: Boolean, dnsLookUpResult: DnsLookUpResult?, e: SendbirdException) {
        dispatcher.execute {
            broadcaster.broadcast { it.onError(webSocketId, unexpectedly, dnsLookUpResult, e) }
        }
    }

    /**
     * The pinger is not started by onOpen; callers start it here once connected, and
     * closeCurrentSocket() stops it.
     */
    override fun startPinger() {
        pinger.start()
    }
}
