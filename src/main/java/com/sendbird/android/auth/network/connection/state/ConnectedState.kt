/*
 * Connection-manager state that holds a successful LOGI result; on creation it stores that result
 * in the context and starts the pinger. Each disconnecting event first reports a code and reason
 * to wsStatCollector and then switches state. An explicit disconnect goes to LogoutState,
 * disconnectWebSocket goes to ExternalDisconnectedState, and every other event goes to
 * InternalDisconnectedState with a different reconnectBypass or cause. Handlers run through
 * context.runHandler after the state change is requested.
 */
package com.sendbird.android.auth.network.connection.state

import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.connection.ConnectionManagerContext
import com.sendbird.android.auth.network.connection.LogoutReason
import com.sendbird.android.auth.network.connection.state.data.ReconnectBypass
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.exception.SendbirdPongTimedOutException

internal class ConnectedState(val logiEventCommand: LogiEventCommand.Succeeded) : SocketConnectionState {
    override fun onCreate(context: ConnectionManagerContext) {
        super.onCreate(context)
        context.setLogiCommandSucceeded(logiEventCommand)
        context.startPinger()
    }

    override fun connect(context: ConnectionManagerContext, handler: (user: AuthUser?, e: SendbirdException?) -> Unit) {
        super.connect(context, handler)
        // The state is already connected, so connect completes at once with the context's current
        // user and no error, after the base connect runs.
        context.runHandler { handler(context.currentUser, null) }
    }

    override fun disconnect(context: ConnectionManagerContext, logoutReason: LogoutReason, handler: () -> Unit) {
        Logger.v("[$stateName] disconnect(reason: $logoutReason, handler: $handler)")

        // disconnect web socket
        context.wsStatCollector.onDisconnected(0, "explicit_disconnect")
        context.changeState(LogoutState(logoutReason))

        // call handler
        context.runHandler { handler() }
    }

    override fun disconnectWebSocket(context: ConnectionManagerContext, handler: () -> Unit) {
        Logger.v("[$stateName] disconnectWebSocket(handler: $handler)")

        context.wsStatCollector.onDisconnected(0, "explicit_disconnect_websocket")
        context.changeState(ExternalDisconnectedState)
        context.runHandler { handler() }
    }

    override fun reconnect(context: ConnectionManagerContext, fromPublic: Boolean) {
        super.reconnect(context, fromPublic)

        // Only a public reconnect records a disconnect stat; internal reconnects skip it.
        if (fromPublic) {
            context.wsStatCollector.onDisconnected(0, "explicit_reconnect")
        }
        // The bypass is false here, unlike the true used after an unexpected socket close or
        // failure.
        context.changeState(InternalDisconnectedState(reconnectBypass = ReconnectBypass(false)))
    }

    override fun onEnterForeground(context: ConnectionManagerContext) {
        super.onEnterForeground(context)
        // This restarts the pinger on returning to the foreground, matching onCreate.
        context.startPinger()
    }

    override fun onEnterBackgroundAfterBcDuration(context: ConnectionManagerContext) {
        super.onEnterBackgroundAfterBcDuration(context)
        // Background and network-closed drops both use InternalDisconnectedState with default
        // arguments, so there is no bypass and no cause.
        context.wsStatCollector.onDisconnected(800200, "background")
        context.changeState(InternalDisconnectedState())
    }

    override fun onNetworkDisconnected(context: ConnectionManagerContext) {
        super.onNetworkDisconnected(context)
        context.wsStatCollector.onDisconnected(800120, "network_closed")
        context.changeState(InternalDisconnectedState())
    }

    override fun onWebSocketClosedUnexpectedly(context: ConnectionManagerContext, code: Int) {
        super.onWebSocketClosedUnexpectedly(context, code)
        // The raw close code becomes the reason string; for example, close code 1006 is reported
        // as stat code 800200 with reason "1006".
        context.wsStatCollector.onDisconnected(800200, "$code")
        context.changeState(InternalDisconnectedState(reconnectBypass = ReconnectBypass(true)))
    }

    override fun onWebSocketFailedUnexpectedly(context: ConnectionManagerContext, dnsLookUpResult: DnsLookUpResult?, e: SendbirdException) {
        super.onWebSocketFailedUnexpectedly(context, dnsLookUpResult, e)
        // A pong timeout is reported as 800120. Any other failure is reported as 800210, with the
        // reason taken from the cause's message, then the exception's own message, then the fixed
        // "socket_connection_failed".
        if (e is SendbirdPongTimedOutException) {
            context.wsStatCollector.onDisconnected(800120, "ping_pong_timedout")
        } else {
            val message = e.cause?.message ?: e.message ?: "socket_connection_failed"
            context.wsStatCollector.onDisconnected(800210, message)
        }
        context.changeState(InternalDisconnectedState(reconnectBypass = ReconnectBypass(true)))
    }

    override fun onSessionError(context: ConnectionManagerContext, e: SendbirdException) {
        super.onSessionError(context, e)
        context.wsStatCollector.onSessionError()
        // The session error is passed on as the cause, and no reconnectBypass is given.
        context.changeState(InternalDisconnectedState(cause = e))
    }

    override fun toString(): String {
        // This reads the user id from the stored LOGI result.
        return "$stateName(userId=${logiEventCommand.user.userId})"
    }
}
