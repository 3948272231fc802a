/*
 * Declares how callers send API requests and websocket commands and drive the connection
 * lifecycle: connect, authenticate, disconnect, reconnect, and foreground and network
 * notifications. Most members have empty or fixed default bodies, so an implementation overrides
 * only what it supports. Only the two state managers, sendOnCurrentThread, the Future-returning
 * send, reconnect, cancelRequest and isApiRequestedRequestId must be provided.
 */
package com.sendbird.android.auth.network

import com.google.gson.JsonObject
import com.sendbird.android.auth.AuthConnectionState
import com.sendbird.android.auth.handler.AuthSessionHandler
import com.sendbird.android.auth.internal.utils.Response
import com.sendbird.android.auth.network.client.ResponseHandler
import com.sendbird.android.auth.network.commands.ApiRequest
import com.sendbird.android.auth.network.commands.CommandFactory
import com.sendbird.android.auth.network.commands.ws.ReceiveSBCommand
import com.sendbird.android.auth.network.commands.ws.SendSBCommand
import com.sendbird.android.auth.network.connection.ConnectionStateManager
import com.sendbird.android.auth.network.connection.LogoutReason
import com.sendbird.android.auth.network.session.SessionManager
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

internal interface RequestQueue {
    val sessionManager: SessionManager?
    val connectionStateManager: ConnectionStateManager

    /**
     * The defaults report CLOSED and no user, which fits an implementation that keeps no live
     * connection state.
     */
    val connectionState: AuthConnectionState
        get() = AuthConnectionState.CLOSED
    val connectionStateManagerUserId: String?
        get() = null

    /**
     * By default the session is not a feed session and uses the websocket.
     */
    fun isFeedSession(): Boolean = false

    fun isUsingWebSocket(): Boolean = true

    /**
     * Returns the Response itself rather than a Future, so the caller gets the result only once
     * the request has finished.
     */
    fun sendOnCurrentThread(request: ApiRequest): Response<JsonObject?>

    /**
     * Calling get() on the returned Future can throw InterruptedException or ExecutionException,
     * as with any Future.
     */
    fun send(request: ApiRequest, requestId: String? = null): Future<Response<JsonObject?>>

    /**
     * connectId is the only argument here with no default besides userId and handler; the default
     * body never invokes handler.
     */
    fun connect(
        userId: String,
        authToken: String? = null,
        apiHost: String? = null,
        wsHost: String? = null,
        userFromCache: AuthUser? = null,
        connectId: String,
        handleLogout: () -> Unit = {},
        handler: ((user: AuthUser?, e: SendbirdException?) -> Unit)?,
    ) {}

    fun authenticate(
        userId: String,
        authToken: String? = null,
        apiHost: String?,
        userFromCache: AuthUser?,
        handler: ((AuthUser?, SendbirdException?) -> Unit)? = null,
    ) {}

    /**
     * The reason defaults to NORMAL, and the default body ignores the handler.
     */
    fun disconnect(reason: LogoutReason = LogoutReason.NORMAL, handler: (() -> Unit)?) {}
    @Throws(InterruptedException::class, ExecutionException::class)
    fun disconnectWebSocket(handler: (() -> Unit)?) {}
    fun reconnect(): Boolean
    fun onEnterForeground() {}
    fun onEnterBackground() {}
    fun onNetworkConnected() {}
    fun onNetworkDisconnected() {}
    fun send(lazy: Boolean, command: SendSBCommand, responseHandler: ResponseHandler<ReceiveSBCommand>?) {}
    fun addCommandFactory(commandFactory: CommandFactory) {}

    /** Cancel api request. */
    @Throws(InterruptedException::class)
    fun cancelRequest(requestId: String): Boolean

    /** Checks if given request is API requested. */
    fun isApiRequestedRequestId(requestId: String): Boolean

    /**
     * The default body never calls responseHandler, so only an override delivers a result through
     * it.
     */
    fun send(request: ApiRequest, requestId: String? = null, responseHandler: ResponseHandler<JsonObject>? = null) {}
    fun setSessionHandler(sessionHandler: AuthSessionHandler?) {}
}
