/*
 * Handles requests after the socket was disconnected on purpose rather than by a failure. Entering
 * this state asks the context to disconnect. A new connect starts a ConnectingState that allows
 * reconnection. Disconnect moves to LogoutState. A reconnect leaves this state only when it comes
 * from a public call.
 */
package com.sendbird.android.auth.network.connection.state

import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.connection.ConnectionManagerContext
import com.sendbird.android.auth.network.connection.LogoutReason
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException

internal object ExternalDisconnectedState : SocketConnectionState {

    override fun onCreate(context: ConnectionManagerContext) {
        super.onCreate(context)
        context.tryDisconnect()
    }

    /**
     * The new handler becomes the first queued callback of the ConnectingState.
     */
    override fun connect(context: ConnectionManagerContext, handler: (AuthUser?, SendbirdException?) -> Unit) {
        super.connect(context, handler)
        context.changeState(ConnectingState(handler, true))
    }

    override fun disconnect(context: ConnectionManagerContext, logoutReason: LogoutReason, handler: () -> Unit) {
        Logger.v("[$stateName] disconnect(reason: $logoutReason, handler: $handler)")
        context.changeState(LogoutState(logoutReason))
        context.runHandler { handler() }
    }

    override fun disconnectWebSocket(context: ConnectionManagerContext, handler: () -> Unit) {
        Logger.v("[$stateName] disconnectWebSocket(handler: $handler)")
        // The state stays the same; only the callback runs.
        context.runHandler { handler() }
    }

    override fun reconnect(context: ConnectionManagerContext, fromPublic: Boolean) {
        super.reconnect(context, fromPublic)
        // A reconnect from outside the public API leaves this state unchanged.
        if (fromPublic) {
            context.changeState(ReconnectingState(false))
        }
    }
}
