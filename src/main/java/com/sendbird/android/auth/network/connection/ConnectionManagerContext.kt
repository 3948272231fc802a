/*
 * Defines what connection states work through: they read the user, config and session state, drive
 * the socket with tryConnect, tryReconnect and tryDisconnect, switch state with changeState, and
 * report outcomes through the notify methods. Pending connect callbacks are completed with flush,
 * which runs each one through runHandler and empties the list.
 */
package com.sendbird.android.auth.network.connection

import com.sendbird.android.auth.ConnectionConfig
import com.sendbird.android.auth.internal.utils.Milliseconds
import com.sendbird.android.auth.network.commands.internal.ConnectionCommand
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.connection.state.SocketConnectionState
import com.sendbird.android.auth.stat.WebSocketStatCollector
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException

/**
 * What the connection states may read and do.
 */
internal interface ConnectionManagerContext {
    val wsStatCollector: WebSocketStatCollector
    var connectionManagerData: ConnectionManagerData
    val currentUser: AuthUser?
    val useLocalCache: Boolean
    val hasSessionKey: Boolean
    val connectionConfig: ConnectionConfig
    val totalConnectionTimeout: Milliseconds

    fun isNetworkAwarenessReconnection(): Boolean
    fun notifySessionRelatedError(e: SendbirdException)
    fun setUserInfoFromCache(): Boolean
    fun runHandler(lambda: () -> Unit)

    /**
     * Declared to throw SendbirdException, so a state calling it must handle a failed connect
     * itself.
     */
    @Throws(SendbirdException::class)
    fun tryConnect()

    @Throws(SendbirdException::class)
    fun tryReconnect()
    fun tryDisconnect()
    fun changeState(newState: SocketConnectionState): Boolean
    fun startStateTimer(delay: Milliseconds)
    fun stopStateTimer()
    fun setLogiCommandSucceeded(command: LogiEventCommand.Succeeded)
    fun notifyReconnected()
    fun notifyReconnectionStarted()
    fun notifyReconnectionFailed()
    fun notifyConnected()
    fun notifyDisconnected()
    fun startPinger()
}

/**
 * What a connect was given: the token (null when the app has none) and the websocket host.
 */
internal data class ConnectionManagerData(val authToken: String?, val wsHostUrl: String)

internal fun interface ConnectionStateEventListener {
    fun onConnectionCommand(command: ConnectionCommand)
}

internal enum class LogoutReason {
    NORMAL,
    LOGI_EXCEPTION,
    EXTERNAL_DISCONNECT,
    WEB_SOCKET_NOT_CONNECTED,
    SESSION_TOKEN_REVOKED,
    RECONNECTION_FAILED,
}

/**
 * Hands the result to every pending connect handler, through the context's handler thread, and
 * empties the list.
 */
internal fun MutableList<(AuthUser?, SendbirdException?) -> Unit>.flush(
    context: ConnectionManagerContext,
    user: AuthUser? = null,
    exception: SendbirdException? = null,
) {
    // Copying and clearing before any handler runs means a handler added during dispatch waits for
    // the next flush instead of getting this result, and the list is never changed while it is
    // being iterated.
    val handlers = toList()
    clear()
    // user and exception both default to null, so a call that passes neither hands (null, null) to
    // every handler.
    handlers.forEach { handler -> context.runHandler { handler(user, exception) } }
}
