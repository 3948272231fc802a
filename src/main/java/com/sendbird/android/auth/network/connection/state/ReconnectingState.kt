/*
 * Drives the connection state machine while a lost session is being re-established: each attempt
 * is scheduled on a Timer with a delay chosen from the current retry count. Attempts end in
 * onLogiReceived or in one of the failure callbacks, which all go through onConnectionFailed.
 * onConnectionFailed either schedules the next attempt or leaves for LogoutState or
 * InternalDisconnectedState. retryCount, the single pending reconnectDelayTimer and the queued
 * connectHandlers are shared by every callback. Each exit to another state flushes the handlers
 * exactly once, with a user, an error or both.
 */
package com.sendbird.android.auth.network.connection.state

import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.log.PredefinedTag
import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.connection.ConnectionManagerContext
import com.sendbird.android.auth.network.connection.LogoutReason
import com.sendbird.android.auth.network.connection.flush
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.auth.util.isClearUserDataErrorCode
import com.sendbird.android.auth.util.isSessionRelatedError
import com.sendbird.android.exception.SendbirdConnectionCanceledException
import com.sendbird.android.exception.SendbirdConnectionClosedAfterDnsException
import com.sendbird.android.exception.SendbirdConnectionClosedException
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.exception.SendbirdSessionRevokedException

import java.util.Timer
import java.util.TimerTask

internal class ReconnectingState(
    val lazyCallNotAllowed: Boolean,
    private val callReconnectionStarted: Boolean = true
) : SocketConnectionState {
    /**
     * Holds at most one pending attempt; tryReconnect cancels the previous timer before scheduling
     * a new one, and onDestroy cancels it so no attempt fires after the state is left.
     */
    private var reconnectDelayTimer: Timer? = null

    /**
     * Counts failed attempts since the last reset and selects the retry delay. connect, reconnect,
     * onNetworkConnected and onSessionRefreshed set it back to 0, giving a fresh retry budget.
     */
    internal var retryCount: Int = 0

    /**
     * Callers of connect() waiting for a result; they are flushed on success, on every failed
     * attempt and on leaving the state.
     */
    internal val connectHandlers = mutableListOf<((AuthUser?, SendbirdException?) -> Unit)>()

    override fun onCreate(context: ConnectionManagerContext) {
        super.onCreate(context)

        if (callReconnectionStarted) {
            context.notifyReconnectionStarted()
        }
        tryReconnect(context)
        Logger.devt(
            PredefinedTag.CONNECTION,
            "reconnect timer start(delay: ${context.totalConnectionTimeout})"
        )
        // The overall timeout runs from entry, and onStateTimedOut treats expiry as one failure.
        // onConnectionFailed stops this timer and nothing here restarts it, so later retries run
        // without it.
        context.startStateTimer(context.totalConnectionTimeout)
    }

    override fun onDestroy(context: ConnectionManagerContext) {
        super.onDestroy(context)

        reconnectDelayTimer?.cancel()
        context.stopStateTimer()
    }

    override fun connect(context: ConnectionManagerContext, handler: (AuthUser?, SendbirdException?) -> Unit) {
        super.connect(context, handler)
        connectHandlers.add(handler)
        retryCount = 0
        tryReconnect(context)
    }

    override fun reconnect(context: ConnectionManagerContext, fromPublic: Boolean) {
        super.reconnect(context, fromPublic)
        retryCount = 0
        tryReconnect(context)
    }

    override fun disconnect(context: ConnectionManagerContext, logoutReason: LogoutReason, handler: () -> Unit) {
        Logger.v("[$stateName] disconnect(reason: $logoutReason, handler: $handler)")

        context.tryDisconnect()
        context.stopStateTimer()

        // A revoked token goes through onConnectionFailed with a Logout stop, which also fires
        // notifyReconnectionFailed. Any other reason switches to LogoutState directly without that
        // notification.
        if (logoutReason == LogoutReason.SESSION_TOKEN_REVOKED) {
            onConnectionFailed(
                context,
                SendbirdSessionRevokedException("Revoked when trying to reconnect."),
                stopRetry = StopRetry.Logout(logoutReason)
            )
        } else {
            context.changeState(LogoutState(logoutReason))
            connectHandlers.flush(context, exception = SendbirdConnectionCanceledException("disconnect() called when in ReconnectingState."))
        }

        // The caller's handler runs after the state change, whichever branch was taken.
        context.runHandler { handler() }
    }

    override fun disconnectWebSocket(context: ConnectionManagerContext, handler: () -> Unit) {
        Logger.v("[$stateName] disconnectWebSocket(handler: $handler)")

        context.changeState(ExternalDisconnectedState)
        // Unlike the other exits, this one hands back the current user together with the
        // cancellation error.
        connectHandlers.flush(context, user = context.currentUser, exception = SendbirdConnectionCanceledException("disconnectWebSocket() called when in ReconnectingState."))

        context.runHandler { handler() }
    }

    override fun onEnterBackgroundAfterBcDuration(context: ConnectionManagerContext) {
        super.onEnterBackgroundAfterBcDuration(context)
        context.wsStatCollector.onEnterBackground()
        context.changeState(InternalDisconnectedState())
        connectHandlers.flush(context, exception = SendbirdConnectionCanceledException("Moved to background when in ReconnectingState."))
    }

    override fun onNetworkConnected(context: ConnectionManagerContext, isActive: Boolean) {
        super.onNetworkConnected(context, isActive)
        retryCount = 0
        tryReconnect(context)
    }

    override fun onLogiReceived(context: ConnectionManagerContext, command: LogiEventCommand) {
        super.onLogiReceived(context, command)
        context.wsStatCollector.onLogiReceived(command)

        when (command) {
            is LogiEventCommand.Succeeded -> {
                context.changeState(ConnectedState(command))
                context.notifyReconnected()
                // The handlers receive the user from the successful LOGI only after the state is
                // ConnectedState and listeners have been told.
                connectHandlers.flush(context, user = command.user)
            }
            is LogiEventCommand.Failed -> {
                // Session errors tear down the socket and timer but neither change state nor flush
                // handlers here; resolution is left to notifySessionRelatedError.
                if (command.exception.code.isSessionRelatedError()) {
                    context.tryDisconnect()
                    context.stopStateTimer()
                    context.notifySessionRelatedError(command.exception)
                } else {
                    onConnectionFailed(context, command.exception)
                }
            }
        }
    }

    override fun onWebSocketOpened(context: ConnectionManagerContext, dnsLookUpResult: DnsLookUpResult?) {
        super.onWebSocketOpened(context, dnsLookUpResult)
        context.wsStatCollector.onWebSocketOpened(dnsLookUpResult)
    }

    override fun onWebSocketClosedUnexpectedly(context: ConnectionManagerContext, code: Int) {
        super.onWebSocketClosedUnexpectedly(context, code)
        onConnectionFailed(context, SendbirdConnectionClosedException("onWebSocketClosedUnexpectedly() called when in ReconnectingState."))
    }

    override fun onWebSocketFailedUnexpectedly(context: ConnectionManagerContext, dnsLookUpResult: DnsLookUpResult?, e: SendbirdException) {
        super.onWebSocketFailedUnexpectedly(context, dnsLookUpResult, e)

        // Only a failure after the fallback DNS lookup gets the DNS-specific exception; any other
        // lookup result, including null, maps to the plain closed exception.
        val exception = if (dnsLookUpResult == DnsLookUpResult.FAILED_AFTER_FALLBACK_DNS) {
            SendbirdConnectionClosedAfterDnsException("onWebSocketFailedUnexpectedly() called when in ReconnectingState.")
        } else {
            SendbirdConnectionClosedException("onWebSocketFailedUnexpectedly() called when in ReconnectingState.")
        }

        onConnectionFailed(context, exception)
    }

    override fun onSessionRefreshed(context: ConnectionManagerContext) {
        super.onSessionRefreshed(context)
        context.wsStatCollector.onSessionRefreshed()
        retryCount = 0
        tryReconnect(context)
    }

    override fun onSessionError(context: ConnectionManagerContext, e: SendbirdException) {
        super.onSessionError(context, e)
        // Session errors never retry: the Disconnect stop sends the state straight to
        // InternalDisconnectedState.
        onConnectionFailed(context, e, stopRetry = StopRetry.Disconnect)
    }

    override fun onStateTimedOut(context: ConnectionManagerContext) {
        super.onStateTimedOut(context)
        // A timeout has no stop reason, so it counts as an ordinary failure and may still retry.
        onConnectionFailed(context, SendbirdException("WebSocket Connection failure [TIMEOUT]", 800190))
    }

    /**
     * Closes the socket and stops the state timer before choosing to retry or give up, so a retry
     * never overlaps a live attempt.
     */
    private fun onConnectionFailed(context: ConnectionManagerContext, exception: SendbirdException, stopRetry: StopRetry? = null) {
        Logger.dev("onConnectionFailed(stopRetry: $stopRetry")

        context.wsStatCollector.onConnectionFailed(exception)
        context.tryDisconnect()
        context.stopStateTimer()

        // A configured -1 means unlimited and becomes Int.MAX_VALUE.
        val maxRetryCount = context.connectionConfig.maxRetryCount.let { if (it == -1) Int.MAX_VALUE else it }
        // retryCount is incremented before the check. With maxRetryCount 3, the counts 1 and 2
        // retry and the third failure gives up. Any stopRetry gives up at once, whatever the
        // count.
        if (++retryCount < maxRetryCount && stopRetry == null) {
            // Waiting callers are answered with the error even though retrying continues, and
            // connectHandlers is emptied.
            flushConnectHandlers(context, exception, logout = false)
            tryReconnect(context)
        } else {
            val logout = stopRetry is StopRetry.Logout
            context.changeState(
                if (logout) {
                    // The cast is safe because logout is true only when stopRetry is
                    // StopRetry.Logout.
                    LogoutState((stopRetry as StopRetry.Logout).reason)
                } else {
                    InternalDisconnectedState(cause = exception)
                }
            )

            context.notifyReconnectionFailed()
            flushConnectHandlers(context, exception, logout)
        }
    }

    /**
     * With a local cache, and only when the error neither clears user data nor comes from a
     * logout, callers also receive the cached current user. Otherwise they get only the error.
     */
    private fun flushConnectHandlers(context: ConnectionManagerContext, exception: SendbirdException, logout: Boolean) {
        if (context.useLocalCache && !exception.code.isClearUserDataErrorCode() && !logout) {
            connectHandlers.flush(context, user = context.currentUser, exception = exception)
        } else {
            connectHandlers.flush(context, exception = exception)
        }
    }

    private fun tryReconnect(context: ConnectionManagerContext) {
        // The delay is looked up from retryCount as it stands now, so it grows only as
        // onConnectionFailed increments the count.
        val retryDelayMillis = context.connectionConfig.getRetryDelayMillis(retryCount)
        Logger.d("tryReconnect delay: $retryDelayMillis")

        reconnectDelayTimer?.cancel()
        reconnectDelayTimer = Timer()
        reconnectDelayTimer!!.schedule(object : TimerTask() {
            // Runs on the Timer's own thread, not the caller's.
            override fun run() {
                try {
                    Logger.d("scheduled tryReconnect after $retryDelayMillis ms")
                    context.wsStatCollector.onWebSocketConnectionStarted(context.connectionManagerData.wsHostUrl)
                    context.tryReconnect()
                } catch (e: SendbirdException) {
                    // A SendbirdException thrown while starting the attempt ends retrying with a
                    // Disconnect stop instead of counting as a normal failure.
                    onConnectionFailed(context, e, stopRetry = StopRetry.Disconnect)
                }
            }
        }, retryDelayMillis)
    }

    override fun toString(): String = "$stateName(lazyCallNotAllowed=$lazyCallNotAllowed,callReconnectionStarted=$callReconnectionStarted)"

    /**
     * Tells onConnectionFailed to skip further retries and selects the next state. Disconnect
     * leads to InternalDisconnectedState with the error as cause, and Logout leads to LogoutState
     * with its reason.
     */
    sealed class StopRetry {
        object Disconnect : StopRetry()

        class Logout(val reason: LogoutReason = LogoutReason.RECONNECTION_FAILED) : StopRetry()
    }
}
