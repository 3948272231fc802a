/*
 * Acts as a brief logout step: creating it closes the socket, and dispatch notifies the disconnect
 * and then returns to InitializedState. While it is current, disconnect and disconnectWebSocket
 * change no state and only run the caller's handler.
 */
package com.sendbird.android.auth.network.connection.state

import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.connection.ConnectionManagerContext
import com.sendbird.android.auth.network.connection.LogoutReason

internal data class LogoutState(
    val reason: LogoutReason,
) : SocketConnectionState {
    override fun onCreate(context: ConnectionManagerContext) {
        super.onCreate(context)
        context.tryDisconnect()
    }

    override fun onStateDispatched(context: ConnectionManagerContext) {
        super.onStateDispatched(context)
        context.notifyDisconnected()
        // Listeners are told of the disconnect before the state resets to InitializedState.
        context.changeState(InitializedState)
    }

    override fun disconnectWebSocket(
        context: ConnectionManagerContext,
        handler: () -> Unit
    ) {
        Logger.v("[$stateName] disconnectWebSocket(handler: $handler)")
        context.runHandler { handler() }
    }

    override fun disconnect(
        context: ConnectionManagerContext,
        logoutReason: LogoutReason,
        handler: () -> Unit
    ) {
        Logger.v("[$stateName] disconnect(reason: $logoutReason, handler: $handler)")
        context.runHandler { handler() }
    }
}
