/*
 * Serves as the starting state before any connection exists. A connect opens the first attempt
 * through a ConnectingState with reconnection turned off, so reconnect signals during that attempt
 * do not set its reconnect flag. Disconnect requests only run their callbacks.
 */
package com.sendbird.android.auth.network.connection.state

import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.connection.ConnectionManagerContext
import com.sendbird.android.auth.network.connection.LogoutReason
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException

internal object InitializedState : SocketConnectionState {

    override fun connect(context: ConnectionManagerContext, handler: (AuthUser?, SendbirdException?) -> Unit) {
        super.connect(context, handler)
        // Passing false means reconnect, foreground and network events during this first attempt
        // leave shouldCallReconnectEvent false.
        context.changeState(ConnectingState(handler, false))
    }

    override fun disconnect(context: ConnectionManagerContext, logoutReason: LogoutReason, handler: () -> Unit) {
        Logger.v("[$stateName] disconnect(handler: $handler)")
        // There is nothing to tear down, so the state stays the same and logoutReason goes unused.
        context.runHandler { handler() }
    }

    override fun disconnectWebSocket(context: ConnectionManagerContext, handler: () -> Unit) {
        Logger.v("[$stateName] disconnectWebSocket(handler: $handler)")
        context.runHandler { handler() }
    }

    override fun toString(): String {
        return "InitializedState"
    }
}
