/*
 * Handles a socket that is disconnected but may still reconnect. Creating the state tears the
 * socket down, and on dispatch an optional bypass moves straight to ReconnectingState. A connect
 * call leads to ConnectingState. Reconnect, foregrounding and an active network (only when
 * network-aware reconnection is on) lead to ReconnectingState. Disconnect calls switch to
 * LogoutState or ExternalDisconnectedState before running the caller's handler.
 */
package com.sendbird.android.auth.network.connection.state

import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.connection.ConnectionManagerContext
import com.sendbird.android.auth.network.connection.LogoutReason
import com.sendbird.android.auth.network.connection.state.data.ReconnectBypass
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException

internal class InternalDisconnectedState(
    private val reconnectBypass: ReconnectBypass? = null,
    val cause: SendbirdException? = null,
) : SocketConnectionState {
    override fun onCreate(context: ConnectionManagerContext) {
        super.onCreate(context)
        // Closing the socket on creation means any reconnect path below starts from a closed
        // connection.
        context.tryDisconnect()
    }

    override fun onStateDispatched(context: ConnectionManagerContext) {
        super.onStateDispatched(context)
        // A bypass means reconnection starts right away instead of waiting for a trigger.
        if (reconnectBypass != null) {
            context.changeState(
                newState = ReconnectingState(
                    lazyCallNotAllowed = reconnectBypass.lazyCallNotAllowed,
                    callReconnectionStarted = reconnectBypass.shouldCallReconnectEvent
                )
            )
        }
    }

    override fun connect(
        context: ConnectionManagerContext,
        handler: (AuthUser?, SendbirdException?) -> Unit
    ) {
        super.connect(context, handler)
        // The caller's handler is passed to ConnectingState, which reports the AuthUser or error
        // through it, and reconnection is allowed for this attempt.
        context.changeState(newState = ConnectingState(handler, allowReconnection = true))
    }

    override fun onNetworkConnected(context: ConnectionManagerContext, isActive: Boolean) {
        super.onNetworkConnected(context, isActive)
        // Both conditions must hold: an inactive network, or network-aware reconnection turned
        // off, leaves the state unchanged.
        if (isActive && context.isNetworkAwarenessReconnection()) {
            context.changeState(
                newState = ReconnectingState(
                    lazyCallNotAllowed = true,
                )
            )
        }
    }

    override fun reconnect(
        context: ConnectionManagerContext,
        fromPublic: Boolean
    ) {
        super.reconnect(context, fromPublic)
        // Public and internal reconnect requests take the same path here, with lazyCallNotAllowed
        // false just as on entering the foreground.
        context.changeState(
            newState = ReconnectingState(
                lazyCallNotAllowed = false
            )
        )
    }

    override fun onEnterForeground(context: ConnectionManagerContext) {
        super.onEnterForeground(context)
        context.changeState(
            newState = ReconnectingState(
                lazyCallNotAllowed = false
            )
        )
    }

    override fun disconnect(
        context: ConnectionManagerContext,
        logoutReason: LogoutReason,
        handler: () -> Unit
    ) {
        Logger.v("[$stateName] disconnect(reason: $logoutReason, handler: $handler)")
        // The state changes before the handler is passed to runHandler, so the handler never runs
        // while this state is still current.
        context.changeState(newState = LogoutState(reason = logoutReason))
        context.runHandler { handler() }
    }

    override fun disconnectWebSocket(
        context: ConnectionManagerContext,
        handler: () -> Unit
    ) {
        Logger.v("[$stateName] disconnectWebSocket(handler: $handler)")
        // Unlike disconnect, this drops only the socket and does not log out.
        context.changeState(newState = ExternalDisconnectedState)
        context.runHandler { handler() }
    }

    override fun onSessionRefreshed(context: ConnectionManagerContext) {
        super.onSessionRefreshed(context)
        context.wsStatCollector.onSessionRefreshed()
    }

    override fun toString(): String {
        return "InternalDisconnectedState(reconnectBypass=$reconnectBypass, cause=$cause)"
    }
}
