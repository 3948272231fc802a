/*
 * Runs a socket connection state machine for one user. Public calls (connect, disconnect,
 * reconnect, app lifecycle, network and session events) and web socket client events are each
 * queued on a single-thread executor, where they are forwarded to whichever SocketConnectionState
 * is current when the task runs. States call back through the ConnectionManagerContext members to
 * open or close sockets, start timers, broadcast to connection handlers and switch state.
 * changeState swaps the state reference, runs onDestroy on the old state and onCreate on the new
 * one, sends a ConnectionCommand to the listener, and then calls onStateDispatched. Socket events
 * are filtered by currentWebSocketId, so only the socket most recently opened by tryConnect or
 * tryReconnect drives transitions.
 */
package com.sendbird.android.auth.network.connection

import com.sendbird.android.auth.SendbirdAuthContext
import com.sendbird.android.auth.SessionInterface
import com.sendbird.android.auth.internal.utils.Either
import com.sendbird.android.auth.internal.utils.Milliseconds
import com.sendbird.android.auth.internal.utils.NamedExecutors
import com.sendbird.android.auth.internal.utils.TimeoutScheduler
import com.sendbird.android.auth.internal.utils.executeIfEnabled
import com.sendbird.android.auth.internal.utils.submitIfEnabled
import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.auth.network.commands.internal.ConnectedCommand
import com.sendbird.android.auth.network.commands.internal.ConnectingCommand
import com.sendbird.android.auth.network.commands.internal.ConnectionCommand
import com.sendbird.android.auth.network.commands.internal.ExternalDisconnectedCommand
import com.sendbird.android.auth.network.commands.internal.InternalDisconnectedCommand
import com.sendbird.android.auth.network.commands.internal.LogoutCommand
import com.sendbird.android.auth.network.commands.internal.ReconnectedCommand
import com.sendbird.android.auth.network.commands.internal.ReconnectingCommand
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.connection.state.ConnectedState
import com.sendbird.android.auth.network.connection.state.ConnectingState
import com.sendbird.android.auth.network.connection.state.ExternalDisconnectedState
import com.sendbird.android.auth.network.connection.state.InitializedState
import com.sendbird.android.auth.network.connection.state.InternalDisconnectedState
import com.sendbird.android.auth.network.connection.state.LogoutState
import com.sendbird.android.auth.network.connection.state.ReconnectingState
import com.sendbird.android.auth.network.connection.state.SocketConnectionState
import com.sendbird.android.auth.network.ws.WebSocketClient
import com.sendbird.android.auth.network.ws.WebSocketClientEventListener
import com.sendbird.android.auth.stat.WebSocketStatCollector
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.auth.user.UserCacheDelegate
import com.sendbird.android.exception.SendbirdException
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

/**
 * The listener is subscribed in init, so socket events can arrive as soon as construction
 * finishes; one socket id and one state are held at a time.
 */
internal class ConnectionStateManager(
    private val context: SendbirdAuthContext,
    val userId: String,
    private val wsClient: WebSocketClient,
    connectionManagerData: ConnectionManagerData,
    override val wsStatCollector: WebSocketStatCollector,
    private val sessionInterface: SessionInterface,
    private val connectionStateEventListener: ConnectionStateEventListener,
    private val userCacheDelegate: UserCacheDelegate,
) : ConnectionManagerContext {

    // WebSocketClient
    // Read under the lock that tryConnect and tryReconnect hold while they connect, so an event of
    // the new socket is not taken for one of an older socket before its id is stored.
    @get:Synchronized
    var currentWebSocketId: String? = null

    // ConnectionManagerData
    override var connectionManagerData: ConnectionManagerData = connectionManagerData

    // SocketConnectionState
    val currentSocketState: AtomicReference<SocketConnectionState> = AtomicReference(InitializedState)
    /**
     * At most one pending state timeout exists; startStateTimer stops the previous scheduler
     * before it stores a new one.
     */
    private var stateTimer: TimeoutScheduler? = null

    // ThreadPool
    private val executor = NamedExecutors.newSingleThreadExecutor("csm-e")
    /**
     * User callbacks passed to runHandler run here, in submission order, so they never occupy the
     * state machine's executor.
     */
    private val handlerExecutor = NamedExecutors.newSingleThreadExecutor("csm-he")

    // Misc.
    private var bcDurationTimer: TimeoutScheduler? = null

    /**
     * Each callback compares its socket id with currentWebSocketId and drops any mismatch; for
     * example, if socket A closes after tryReconnect has stored socket B's id, onClosed for A is
     * only logged.
     */
    val webSocketClientEventListener = object : WebSocketClientEventListener {
        override fun onOpened(webSocketId: String, dnsLookUpResult: DnsLookUpResult?) {
            if (currentWebSocketId != webSocketId) {
                Logger.dev(
                    "onOpened() discarded because webSocketId is different. (current: $currentWebSocketId, " +
                            "triggered: $webSocketId)"
                )
                return
            }

            executor.executeIfEnabled { currentSocketState.get().onWebSocketOpened(this@ConnectionStateManager, dnsLookUpResult) }
        }

        // Payloads are not used by this listener; it reacts only to open, close and error.
        override fun onMessage(webSocketId: String, payload: String) {
            // Do nothing
        }

        override fun onClosed(webSocketId: String, unexpectedly: Boolean, e: SendbirdException, code: Int) {
            if (currentWebSocketId != webSocketId) {
                Logger.dev(
                    "onClosed() discarded because webSocketId is different. (current: $currentWebSocketId, " +
                            "triggered: $webSocketId)"
                )
                return
            }

            // Closes reported as expected are ignored here, so no state callback follows from
            // them.
            if (unexpectedly) {
                executor.executeIfEnabled {
                    currentSocketState.get().onWebSocketClosedUnexpectedly(this@ConnectionStateManager, code)
                }
            }
        }

        override fun onError(webSocketId: String, unexpectedly: Boolean, dnsLookUpResult: DnsLookUpResult?, e: SendbirdException) {
            if (currentWebSocketId != webSocketId) {
                Logger.dev(
                    "onError() discarded because webSocketId is different. (current: $currentWebSocketId, " +
                            "triggered: $webSocketId)"
                )
                return
            }

            // Like onClosed, only unexpected failures reach the current state, along with the DNS
            // result for that attempt.
            if (unexpectedly) {
                executor.executeIfEnabled {
                    currentSocketState.get().onWebSocketFailedUnexpectedly(this@ConnectionStateManager, dnsLookUpResult, e)
                }
            }
        }
    }

    override val currentUser get() = context.currentUser
    override val useLocalCache: Boolean get() = context.useLocalCache
    override fun isNetworkAwarenessReconnection() = context.isNetworkAwarenessReconnection()
    override val hasSessionKey get() = sessionInterface.hasSessionKey
    override fun notifySessionRelatedError(e: SendbirdException) = sessionInterface.refreshSession(e.code)
    override fun setUserInfoFromCache() = userCacheDelegate.setUserInfoFromCache()
    override val connectionConfig get() = context.connectionConfig

    /**
     * The two option values are added first and the sum is converted to milliseconds once.
     */
    override val totalConnectionTimeout: Milliseconds
        get() = (context.authOptions.connectionTimeout + context.authOptions.wsResponseTimeoutSec).toMillis()

    init {
        wsClient.subscribe(webSocketClientEventListener)
    }

    @Synchronized
    internal fun connect(connectId: String, handler: (AuthUser?, SendbirdException?) -> Unit = { _, _ -> }) {
        // The lock only guards enqueueing; the state is read on the executor, so connect acts on
        // the state current when the task runs, not when it was called.
        executor.executeIfEnabled {
            val state = currentSocketState.get()
            Logger.dev("[$connectId] CSM.connect() called. currentState=$state")

            state.connect(this, handler)
        }
    }

    internal fun disconnect(reason: LogoutReason = LogoutReason.NORMAL, handler: () -> Unit = {}) {
        // The caller blocks on get() until the state has handled the disconnect; if
        // submitIfEnabled returns null nothing waits. It must not be called from the executor's
        // own thread, since get() would wait on a task queued behind the running one.
        executor.submitIfEnabled {
            currentSocketState.get().disconnect(this, reason, handler)
        }?.get()
    }

    fun reconnect(fromPublic: Boolean): Boolean {
        val state = currentSocketState.get()
        // The gate is checked on the caller's thread from a snapshot, and the queued task reads
        // the state again, so true means a reconnect was queued, not that it succeeded. A
        // ConnectingState allows it only when its allowReconnection flag is set.
        val reconnectAllowed = when (state) {
            is ConnectingState -> state.allowReconnection
            is ConnectedState, is InternalDisconnectedState, is ExternalDisconnectedState, is ReconnectingState -> true
            is InitializedState, is LogoutState -> false
        }
        Logger.dev("fromPublic: $fromPublic, reconnectAllowed=$reconnectAllowed, currentState=$state")
        if (reconnectAllowed) {
            executor.executeIfEnabled { currentSocketState.get().reconnect(this, fromPublic) }
            return true
        }
        return false
    }

    override fun runHandler(lambda: () -> Unit) {
        handlerExecutor.execute(lambda)
    }

    internal fun disconnectWebSocket(handler: () -> Unit = {}) {
        // Blocks the caller the same way disconnect does.
        executor.submitIfEnabled {
            currentSocketState.get().disconnectWebSocket(this, handler)
        }?.get()
    }

    fun onLogiReceived(command: LogiEventCommand) {
        executor.executeIfEnabled { currentSocketState.get().onLogiReceived(this, command) }
    }

    // App lifecycle: Foreground
    fun onEnterForeground() {
        // Cancels a pending background timer, so returning to the foreground before it fires
        // prevents the delayed background callback.
        bcDurationTimer?.stop(true)
        bcDurationTimer = null
        executor.executeIfEnabled { currentSocketState.get().onEnterForeground(this) }
    }

    // App lifecycle: Background
    fun onEnterBackground() {
        // The pinger is started only if the state is Connected at this moment.
        if (currentSocketState.get() is ConnectedState) { startPinger() }

        // Fires 500ms before the configured background duration ends.
        val delay = context.connectionConfig.bcDuration - 500
        // Example: a bcDuration of 3000 schedules the callback after 2500 ms; a bcDuration of 500
        // or less gives a delay of zero or below, so the state is notified at once.
        if (delay > 0) {
            bcDurationTimer = TimeoutScheduler(name = "csm-bcd", timeout = Milliseconds(max(delay, 0L))) {
                onEnterBackgroundCurrentState()
            }.also { it.once() }
        } else {
            onEnterBackgroundCurrentState()
        }
    }

    private fun onEnterBackgroundCurrentState() {
        executor.executeIfEnabled { currentSocketState.get().onEnterBackgroundAfterBcDuration(this) }
    }

    fun onNetworkConnected() {
        executor.executeIfEnabled { currentSocketState.get().onNetworkConnected(this, context.isActive) }
    }

    fun onNetworkDisconnected() {
        executor.executeIfEnabled { currentSocketState.get().onNetworkDisconnected(this) }
    }

    internal fun reconnectIfDisconnected() {
        Logger.dev("reconnectIfDisconnected() state: ${currentSocketState.get()}")
        // Only an InternalDisconnectedState triggers this; the queued task calls reconnect with
        // fromPublic false on whatever state is current by then.
        if (currentSocketState.get() is InternalDisconnectedState) {
            executor.executeIfEnabled { currentSocketState.get().reconnect(this, false) }
        }
    }

    internal fun dispatchEvent(currentState: SocketConnectionState, destinationState: SocketConnectionState) {
        // ConnectedCommand is sent only when coming from Connecting and ReconnectedCommand only
        // when coming from Reconnecting; any other path into Connected, and InitializedState, send
        // no command.
        val command: ConnectionCommand = when (destinationState) {
            is ConnectingState -> ConnectingCommand(userId, connectionManagerData.authToken)
            is ConnectedState -> ConnectedCommand(destinationState.logiEventCommand).takeIf { currentState is ConnectingState }
                ?: ReconnectedCommand(destinationState.logiEventCommand).takeIf { currentState is ReconnectingState }
                ?: return
            is InternalDisconnectedState -> InternalDisconnectedCommand(destinationState.cause)
            is ExternalDisconnectedState -> ExternalDisconnectedCommand
            is ReconnectingState -> ReconnectingCommand(destinationState.lazyCallNotAllowed)
            is LogoutState -> LogoutCommand(destinationState.reason)
            else -> return
        }
        connectionStateEventListener.onConnectionCommand(command)
    }

    fun onSessionRefreshed() {
        // Unlike disconnect, the future is not awaited, so this returns before the state handles
        // the refresh.
        executor.submitIfEnabled { currentSocketState.get().onSessionRefreshed(this) }
    }

    fun onSessionRefreshError(e: SendbirdException) {
        Logger.e("csm onSessionRefreshError: $e")
        executor.submitIfEnabled {
            Logger.e("csm onSessionRefreshError submitted")
            currentSocketState.get().onSessionError(this, e)
        }
    }

    /*** start: ConnectionManagerContext ***/
    @Synchronized
    override fun tryConnect() {
        Logger.d("tryConnect. wsClient: ${wsClient::class}")
        // A first connection authenticates with the user id and auth token (Either.Left);
        // tryReconnect uses the session key instead (Either.Right).
        currentWebSocketId = wsClient.connect(
            accessCredential = Either.Left(userId to connectionManagerData.authToken),
            endpoint = connectionManagerData.wsHostUrl
        )
        Logger.dev("tryConnect. currentWebsSocketId: $currentWebSocketId")
    }

    @Synchronized
    override fun tryReconnect() {
        val sessionKey = sessionInterface.sessionKey
        Logger.d("tryReconnect. hasSessionKey: ${!sessionKey.isNullOrEmpty()}.")
        // With no session key, the exception with code 800110 propagates to the calling state, no
        // socket is opened and currentWebSocketId keeps its previous value.
        if (sessionKey.isNullOrEmpty()) {
            throw SendbirdException("Can't reconnect() without a session key. Try connect() first.", 800110)
        }
        currentWebSocketId = wsClient.connect(accessCredential = Either.Right(sessionKey), endpoint = connectionManagerData.wsHostUrl)
    }

    override fun tryDisconnect() {
        Logger.d("tryDisconnect")
        // currentWebSocketId is not cleared, so that socket's close event still passes the id
        // check and reaches the state only if it is reported as unexpected.
        wsClient.disconnect()
    }

    override fun changeState(destination: SocketConnectionState): Boolean {
        val current = currentSocketState.get()
        Logger.d("changeState(current: $current, destination: $destination)")
        // Transitions are keyed by stateName, so moving to another instance of the same state kind
        // (such as a second ConnectedState) returns false and skips onCreate and dispatch.
        if (current.stateName == destination.stateName) { return false }

        // Update useful info
        context.setWebSocketConnected(destination is ConnectedState)

        // The old state is torn down before the new one is created, and the command is built from
        // the state read before the swap.
        currentSocketState.getAndSet(destination).onDestroy(this)
        destination.onCreate(this)
        dispatchEvent(current, destination)
        destination.onStateDispatched(this)

        return true
    }

    // Timer
    override fun startStateTimer(delay: Milliseconds) {
        Logger.dev("[${currentSocketState.get().stateName}] startStateTimer(delay: $delay)")
        stateTimer?.stop(true)
        // The callback queues onStateTimedOut on the executor and reads the state there, so a
        // timeout that fires after a transition is delivered to whatever state is current then.
        stateTimer = TimeoutScheduler(name = "csm-sst", timeout = delay) {
            executor.executeIfEnabled { currentSocketState.get().onStateTimedOut(this) }
        }.also { it.once() }
    }

    override fun stopStateTimer() {
        Logger.dev("[${currentSocketState.get().stateName}] stopStateTimer()")
        stateTimer?.stop(true)
        stateTimer = null
    }

    override fun setLogiCommandSucceeded(command: LogiEventCommand.Succeeded) {
        // A successful LOGI result is passed to the user cache delegate for storage.
        userCacheDelegate.saveLoginInfo(command.loginInfo)
    }

    /**
     * Each notify method broadcasts through the context's connection handler broadcaster on the
     * calling thread.
     */
    override fun notifyReconnected() = context.connectionHandlerBroadcaster.broadcast { it.onReconnectSucceeded() }

    override fun notifyReconnectionStarted() = context.connectionHandlerBroadcaster.broadcast { it.onReconnectStarted() }

    override fun notifyReconnectionFailed() = context.connectionHandlerBroadcaster.broadcast { it.onReconnectFailed() }

    override fun notifyConnected() = context.connectionHandlerBroadcaster.broadcast { it.onConnected(userId) }

    override fun notifyDisconnected() = context.connectionHandlerBroadcaster.broadcast { it.onDisconnected(userId) }

    override fun startPinger() = wsClient.startPinger()
    /*** end: ConnectionManagerContext ***/

    fun destroy() {
        Logger.dev("ConnectionStateManager destroy called")
        // The listener is removed before the socket is closed, so events from this disconnect are
        // not handled by any state; both executors are then shut down.
        wsClient.unsubscribe(webSocketClientEventListener)
        wsClient.disconnect()
        executor.shutdown()
        handlerExecutor.shutdown()
    }
}
