/*
 * Defines the contract for socket connection states: each state gets the shared
 * ConnectionManagerContext with every lifecycle, connection, network, socket and session event.
 * The default bodies only write a verbose log line tagged with the state's name. A state therefore
 * overrides only the events it reacts to. disconnect and disconnectWebSocket have no body, so
 * every state must implement them.
 */
package com.sendbird.android.auth.network.connection.state

import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.connection.ConnectionManagerContext
import com.sendbird.android.auth.network.connection.LogoutReason
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException

/**
 * Because it is sealed, all implementations live in this module and package, so a when over the
 * states can be exhaustive.
 */
internal sealed interface SocketConnectionState {
    fun onCreate(context: ConnectionManagerContext) {
        Logger.v("[$stateName] onCreate()")
    }

    fun onDestroy(context: ConnectionManagerContext) {
        Logger.v("[$stateName] onDestroy()")
    }

    fun onStateDispatched(context: ConnectionManagerContext) {
        Logger.v("[$stateName] onStateDispatched()")
    }

    fun onStateTimedOut(context: ConnectionManagerContext) {
        Logger.v("[$stateName] onStateTimedOut()")
    }

    /**
     * The handler defaults to a no-op, so callers may omit it; the default body never calls it, so
     * a state that does not override connect leaves the caller's handler uncalled.
     */
    fun connect(
        context: ConnectionManagerContext,
        handler: (user: AuthUser?, e: SendbirdException?) -> Unit = { _, _ -> }
    ) {
        Logger.v("[$stateName] connect()")
    }

    fun reconnect(context: ConnectionManagerContext, fromPublic: Boolean) {
        Logger.v("[$stateName] reconnect(fromPublic: $fromPublic)")
    }

    /**
     * Abstract: each state decides how to react to a disconnect for the given reason, and the
     * handler defaults to an empty lambda.
     */
    fun disconnect(
        context: ConnectionManagerContext,
        logoutReason: LogoutReason,
        handler: () -> Unit = {}
    )

    fun disconnectWebSocket(context: ConnectionManagerContext, handler: () -> Unit = {})

    fun onWebSocketOpened(context: ConnectionManagerContext, dnsLookUpResult: DnsLookUpResult?) {
        Logger.v("[$stateName] onWebSocketOpened()")
    }

    fun onWebSocketClosedUnexpectedly(context: ConnectionManagerContext, code: Int) {
        Logger.v("[$stateName] onWebSocketClosed(code: $code)")
    }

    fun onWebSocketFailedUnexpectedly(
        context: ConnectionManagerContext,
        dnsLookUpResult: DnsLookUpResult?,
        e: SendbirdException
    ) {
        Logger.v("[$stateName] onWebSocketFailed(e: $e)")
    }

    fun onLogiReceived(context: ConnectionManagerContext, command: LogiEventCommand) {
        Logger.v("[$stateName] onLogiReceived(): $command")
    }

    fun onSessionError(context: ConnectionManagerContext, e: SendbirdException) {
        Logger.v("[$stateName] onSessionError(e: $e)")
    }

    fun onNetworkConnected(context: ConnectionManagerContext, isActive: Boolean) {
        Logger.v("[$stateName] onNetworkConnected(isActive: $isActive)")
    }

    fun onNetworkDisconnected(context: ConnectionManagerContext) {
        Logger.v("[$stateName] onNetworkDisconnected()")
    }

    fun onEnterForeground(context: ConnectionManagerContext) {
        Logger.v("[$stateName] onEnterForeground()")
    }

    fun onEnterBackgroundAfterBcDuration(context: ConnectionManagerContext) {
        Logger.v("[$stateName] onEnterBackground()")
    }

    fun onSessionRefreshed(context: ConnectionManagerContext) {
        Logger.v("[$stateName] onSessionRefreshed()")
    }

    /**
     * Computed from the runtime class on each access, so the shared log lines name the concrete
     * state rather than this interface.
     */
    val stateName: String
        get() = javaClass.simpleName
}
