/*
 * Declares the socket client, which connects with either a user id and token or a session key,
 * sends commands and runs a pinger. It also declares the listener events the client publishes,
 * each tagged with the socket id that connect returned. ConnectRequestUrlParams gathers the socket
 * URL's query values from the context.
 */
package com.sendbird.android.auth.network.ws

import com.sendbird.android.auth.SendbirdAuthContext
import com.sendbird.android.auth.internal.Publisher
import com.sendbird.android.auth.internal.utils.Either
import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.auth.network.commands.ws.SendSBCommand
import com.sendbird.android.exception.SendbirdException

internal interface WebSocketClient : Publisher<WebSocketClientEventListener> {
    enum class State { IDLE, CONNECTING, CONNECTED, CLOSED }

    /**
     * Opens a socket with the user id and token (Left) or the session key (Right); returns the new
     * socket's id.
     */
    @Throws(SendbirdException::class)
    fun connect(accessCredential: Either<Pair<String, String?>, String>, endpoint: String): String?
    fun disconnect()

    @Throws(SendbirdException::class)
    fun send(command: SendSBCommand)
    fun startPinger()
}

internal interface WebSocketClientEventListener {
    fun onOpened(webSocketId: String, dnsLookUpResult: DnsLookUpResult?)
    fun onMessage(webSocketId: String, payload: String)
    fun onClosed(webSocketId: String, unexpectedly: Boolean, e: SendbirdException, code: Int)
    fun onError(webSocketId: String, unexpectedly: Boolean, dnsLookUpResult: DnsLookUpResult?, e: SendbirdException)
}

/**
 * Query values of the socket URL.
 */
internal class ConnectRequestUrlParams(context: SendbirdAuthContext, val userId: String?) {
    val appVersion: String? = context.appVersion
    val extensionUserAgent: String = "Core/${context.mainSdkVersion}"
    val additionalData: String = "premium_feature_list,file_upload_size_limit"
    val sbSdkUserAgent: String? = null
    /**
     * 1 when the app is active at the moment these params are built, otherwise 0.
     */
    val active: Int = if (context.isActive) 1 else 0
    val expiringSession: Int? = null
    /**
     * Null rather than 0 when the local cache is off.
     */
    val useLocalCache: Int? = if (context.useLocalCache) 1 else null
    val useUIKitConfig: Boolean = false
    val configTs: Long = 0L

    /**
     * Leaves out the fields that hold fixed values.
     */
    override fun toString(): String =
        "ConnectRequestUrlParams(appVersion=$appVersion, extensionUserAgent=$extensionUserAgent, userId=$userId, active=$active, useLocalCache=$useLocalCache)"
}
