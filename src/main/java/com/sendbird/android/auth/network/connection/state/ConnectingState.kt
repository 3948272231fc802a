/*
 * Tracks one websocket connection attempt and the callers waiting on it, then moves the connection
 * manager to a new state once the attempt ends. onCreate starts the socket and a timeout timer.
 * Later connect calls only queue their callbacks here. Whichever outcome arrives first settles the
 * attempt: a login event, a socket close or failure, the timeout, a move to background, or a
 * disconnect request. That outcome changes the state and passes every queued callback one result
 * through flush. Every failure except disconnect() goes through logoutOrGetUserFromCache, which
 * either reports a cached user or picks a disconnected or logout state. A flag records reconnect
 * signals so that reconnection events can be reported when the attempt ends.
 */
package com.sendbird.android.auth.network.connection.state

import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.log.PredefinedTag
import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.connection.ConnectionManagerContext
import com.sendbird.android.auth.network.connection.LogoutReason
import com.sendbird.android.auth.network.connection.flush
import com.sendbird.android.auth.network.connection.state.data.ReconnectBypass
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.auth.util.isClearUserDataErrorCode
import com.sendbird.android.exception.SendbirdConnectionCanceledException
import com.sendbird.android.exception.SendbirdConnectionClosedAfterDnsException
import com.sendbird.android.exception.SendbirdConnectionClosedException
import com.sendbird.android.exception.SendbirdException

/**
 * handler is the first connect callback and may be null; allowReconnection decides whether
 * reconnect, foreground and network events may set shouldCallReconnectEvent.
 */
internal class ConnectingState(
    handler: ((AuthUser?, SendbirdException?) -> Unit)?,
    val allowReconnection: Boolean
) : SocketConnectionState {

    /**
     * listOfNotNull drops a null handler, so the list can start empty. Each later connect call
     * appends to it, so several callers share one attempt.
     */
    internal val connectHandlers: MutableList<(AuthUser?, SendbirdException?) -> Unit> =
        listOfNotNull(handler).toMutableList()
    /**
     * Set only while allowReconnection is true. It decides whether notifyReconnected or
     * notifyReconnectionFailed fires, and whether a failure can hand InternalDisconnectedState a
     * ReconnectBypass.
     */
    private var shouldCallReconnectEvent = false

    override fun onCreate(context: ConnectionManagerContext) {
        super.onCreate(context)
        // If tryConnect throws a SendbirdException, the failure is handled at once and the return
        // skips starting the timer, so no timeout is armed for an attempt that never began.
        try {
            context.wsStatCollector.onWebSocketConnectionStarted(context.connectionManagerData.wsHostUrl)
            context.tryConnect()
        } catch (e: SendbirdException) {
            logoutOrGetUserFromCache(context, LogoutReason.LOGI_EXCEPTION, e)
            return
        }

        Logger.devt(PredefinedTag.CONNECTION, "connect timer start(delay: ${context.totalConnectionTimeout})")
        // When this timer expires, onStateTimedOut runs and ends the attempt with a timeout error.
        context.startStateTimer(context.totalConnectionTimeout)
    }

    override fun onDestroy(context: ConnectionManagerContext) {
        super.onDestroy(context)
        // Stopping the timer on exit keeps a timeout from this attempt from firing after the state
        // has changed.
        context.stopStateTimer()
    }

    override fun connect(context: ConnectionManagerContext, handler: (AuthUser?, SendbirdException?) -> Unit) {
        super.connect(context, handler)
        // No new socket is opened here; the caller waits on the attempt already running.
        connectHandlers.add(handler)
    }

    override fun reconnect(context: ConnectionManagerContext, fromPublic: Boolean) {
        super.reconnect(context, fromPublic)
        // A ConnectingState built with allowReconnection false, as InitializedState builds it,
        // ignores reconnect beyond the base call.
        if (allowReconnection) {
            shouldCallReconnectEvent = true
            context.notifyReconnectionStarted()
        }
    }

    override fun disconnect(context: ConnectionManagerContext, logoutReason: LogoutReason, handler: () -> Unit) {
        Logger.v("[$stateName] disconnect(reason: $logoutReason, handler: $handler)")
        // The state moves to LogoutState first, and then the queued callbacks receive a
        // cancellation error with no user.
        context.changeState(LogoutState(logoutReason))
        connectHandlers.flush(
            context,
            null,
            SendbirdConnectionCanceledException("disconnect() called when in ConnectingState.")
        )
        // The failure event fires only if a reconnect, foreground or network event set the flag
        // during this attempt.
        if (shouldCallReconnectEvent) {
            context.notifyReconnectionFailed()
        }
        context.runHandler { handler() }
    }

    override fun disconnectWebSocket(context: ConnectionManagerContext, handler: () -> Unit) {
        Logger.v("[$stateName] disconnectWebSocket(handler: $handler)")
        // Unlike disconnect(), this passes EXTERNAL_DISCONNECT through the cache fallback. It
        // usually ends in ExternalDisconnectedState, or in LogoutState when there is no session
        // key and no usable cache.
        logoutOrGetUserFromCache(
            context,
            LogoutReason.EXTERNAL_DISCONNECT,
            SendbirdConnectionCanceledException("disconnectWebSocket() called when in ConnectingState.")
        )
        if (shouldCallReconnectEvent) {
            context.notifyReconnectionFailed()
        }
        context.runHandler { handler() }
    }

    override fun onLogiReceived(context: ConnectionManagerContext, command: LogiEventCommand) {
        super.onLogiReceived(context, command)
        context.wsStatCollector.onLogiReceived(command)
        when (command) {
            is LogiEventCommand.Succeeded -> {
                // The state moves to ConnectedState before the callbacks receive the user from the
                // login event with no error.
                context.changeState(ConnectedState(command))
                connectHandlers.flush(context, command.user, null)
                context.notifyConnected()
                // The success path reports reconnection only when a reconnect signal arrived while
                // connecting.
                if (shouldCallReconnectEvent) {
                    context.notifyReconnected()
                }
            }
            is LogiEventCommand.Failed ->
                logoutOrGetUserFromCache(context, LogoutReason.LOGI_EXCEPTION, command.exception)
        }
    }

    override fun onEnterForeground(context: ConnectionManagerContext) {
        super.onEnterForeground(context)
        // These events only mark the attempt as a reconnection and do not restart the connection.
        if (allowReconnection) {
            shouldCallReconnectEvent = true
        }
    }

    override fun onNetworkConnected(context: ConnectionManagerContext, isActive: Boolean) {
        super.onNetworkConnected(context, isActive)
        if (allowReconnection) {
            shouldCallReconnectEvent = true
        }
    }

    override fun onEnterBackgroundAfterBcDuration(context: ConnectionManagerContext) {
        super.onEnterBackgroundAfterBcDuration(context)
        context.wsStatCollector.onEnterBackground()
        // With stayDisconnected true, both disconnected branches pass null instead of a
        // ReconnectBypass.
        logoutOrGetUserFromCache(
            context,
            LogoutReason.NORMAL,
            SendbirdConnectionCanceledException("Moved to background when in ConnectingState."),
            stayDisconnected = true
        )
    }

    override fun onWebSocketOpened(context: ConnectionManagerContext, dnsLookUpResult: DnsLookUpResult?) {
        super.onWebSocketOpened(context, dnsLookUpResult)
        context.wsStatCollector.onWebSocketOpened(dnsLookUpResult)
    }

    override fun onWebSocketClosedUnexpectedly(context: ConnectionManagerContext, code: Int) {
        super.onWebSocketClosedUnexpectedly(context, code)
        logoutOrGetUserFromCache(
            context,
            LogoutReason.WEB_SOCKET_NOT_CONNECTED,
            SendbirdConnectionClosedException("onWebSocketClosedUnexpectedly() called when in ConnectingState.")
        )
    }

    override fun onWebSocketFailedUnexpectedly(context: ConnectionManagerContext, dnsLookUpResult: DnsLookUpResult?, e: SendbirdException) {
        super.onWebSocketFailedUnexpectedly(context, dnsLookUpResult, e)
        logoutOrGetUserFromCache(
            context,
            LogoutReason.WEB_SOCKET_NOT_CONNECTED,
            if (dnsLookUpResult == DnsLookUpResult.FAILED_AFTER_FALLBACK_DNS) {
                SendbirdConnectionClosedAfterDnsException("onWebSocketFailedUnexpectedly() called when in ConnectingState by '${e.message}'")
            } else {
                SendbirdConnectionClosedException("onWebSocketFailedUnexpectedly() called when in ConnectingState by '${e.message}'")
            }
        )
    }

    override fun onStateTimedOut(context: ConnectionManagerContext) {
        super.onStateTimedOut(context)
        // The code 800190 is carried on the exception through the cache check and to the
        // callbacks.
        val e = SendbirdException("WebSocket Connection failure [TIMEOUT]", 800190)
        context.wsStatCollector.onConnectionFailed(e)
        logoutOrGetUserFromCache(context, LogoutReason.LOGI_EXCEPTION, e)
    }

    // Falls back to the cached user when local caching allows it; otherwise moves to a disconnected or logout state.
    private fun logoutOrGetUserFromCache(
        context: ConnectionManagerContext,
        logoutReason: LogoutReason,
        exception: SendbirdException,
        stayDisconnected: Boolean = false
    ) {
        Logger.d("logoutOrGetUserFromCache. logoutReason: $logoutReason, exception: $exception, stayDisconnected: $stayDisconnected")
        context.wsStatCollector.onConnectionFailed(exception)
        // A cached user is used only when local caching is on and the error code is not a
        // clear-user-data code. Such a code always leads to LogoutState.
        if (context.useLocalCache && !exception.code.isClearUserDataErrorCode()) {
            if (context.setUserInfoFromCache()) {
                // The callbacks receive the cached user together with the exception, so a caller
                // sees a user even though the connect failed.
                connectHandlers.flush(context, context.currentUser, exception)
                context.notifyConnected()
                Logger.d("logoutOrGetUserFromCache. fetched user from cache")
                // For example, a timeout with a usable cache reports connected, then enters
                // InternalDisconnectedState(ReconnectBypass(false)). A move to background enters
                // InternalDisconnectedState(null) instead.
                context.changeState(
                    if (logoutReason == LogoutReason.EXTERNAL_DISCONNECT) {
                        ExternalDisconnectedState
                    } else {
                        InternalDisconnectedState(
                            if (stayDisconnected) {
                                null
                            } else {
                                ReconnectBypass(false)
                            }
                        )
                    }
                )
                return
            }
        }

        Logger.d("logoutOrGetUserFromCache. errorCode: ${exception.code}, hasSessionKey: ${context.hasSessionKey}, shouldCallReconnectEvent: $shouldCallReconnectEvent")
        // Worked case: a socket close with a session key, shouldCallReconnectEvent true and
        // stayDisconnected false gives InternalDisconnectedState(ReconnectBypass(false, true)).
        // Without a session key it gives LogoutState(WEB_SOCKET_NOT_CONNECTED).
        context.changeState(
            when {
                exception.code.isClearUserDataErrorCode() -> LogoutState(logoutReason)
                context.hasSessionKey -> {
                    when (logoutReason) {
                        LogoutReason.EXTERNAL_DISCONNECT -> ExternalDisconnectedState
                        else -> InternalDisconnectedState(
                            if (!stayDisconnected && shouldCallReconnectEvent) {
                                ReconnectBypass(false, true)
                            } else {
                                null
                            }
                        )
                    }
                }
                else -> LogoutState(logoutReason)
            }
        )
        // On every path without the cache, the callbacks get no user and the original exception,
        // after the state has changed.
        connectHandlers.flush(context, null, exception)
    }

    override fun toString(): String {
        return "$stateName(handlerSize=${connectHandlers.size},allowReconnecting=$allowReconnection)"
    }
}
