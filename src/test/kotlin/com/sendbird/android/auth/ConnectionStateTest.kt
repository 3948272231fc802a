/*
 * Drives the connection state classes directly through StatesContext, which records what they ask
 * for instead of doing it. Every changeState, notification and handler call lands in a list. The
 * tests compare those lists to check retry limits, how session errors are handled, what a failed
 * connect leads to, and what follows an unexpected close versus a network loss. They also check
 * the retry delay math and the config built from a LOGI.
 */
package com.sendbird.android.auth

import com.google.gson.JsonParser
import com.sendbird.android.auth.internal.utils.Milliseconds
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.connection.ConnectionManagerContext
import com.sendbird.android.auth.network.connection.ConnectionManagerData
import com.sendbird.android.auth.network.connection.LogoutReason
import com.sendbird.android.auth.network.connection.state.ConnectedState
import com.sendbird.android.auth.network.connection.state.ConnectingState
import com.sendbird.android.auth.network.connection.state.InternalDisconnectedState
import com.sendbird.android.auth.network.connection.state.LogoutState
import com.sendbird.android.auth.network.connection.state.ReconnectingState
import com.sendbird.android.auth.network.connection.state.SocketConnectionState
import com.sendbird.android.auth.stat.StatCollectorManager
import com.sendbird.android.auth.stat.WebSocketStatCollectorImpl
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Records what the states ask for; handlers run inline. */
private class StatesContext(
    override val connectionConfig: ConnectionConfig = ConnectionConfig(),
    override val hasSessionKey: Boolean = false,
    override val useLocalCache: Boolean = false,
    private val cachedUser: AuthUser? = null,
) : ConnectionManagerContext {
    /**
     * Every state passed to changeState, in order. Nothing is entered, so a test that wants a next
     * step calls onStateDispatched itself.
     */
    val states = mutableListOf<SocketConnectionState>()
    val events = mutableListOf<String>()
    /**
     * One pair of user id and error code per handler call; either side is null when missing.
     */
    val results = mutableListOf<Pair<String?, Int?>>()
    val handler = { u: AuthUser?, e: SendbirdException? -> results += u?.userId to e?.code }
    override val wsStatCollector = WebSocketStatCollectorImpl(StatCollectorManager(StatsRecordingQueue(), "d"))
    override var connectionManagerData = ConnectionManagerData("t", "ws://h")
    override var currentUser: AuthUser? = null
    override val totalConnectionTimeout = Milliseconds(60_000)
    override fun isNetworkAwarenessReconnection() = true
    override fun notifySessionRelatedError(e: SendbirdException) { events += "sessionError:${e.code}" }
    /**
     * Reports whether a cached user was given and sets it as the current user; with none, the
     * current user becomes null.
     */
    override fun setUserInfoFromCache() = (cachedUser != null).also { currentUser = cachedUser }
    /**
     * Runs the handler at once, so results are filled before the state method returns.
     */
    override fun runHandler(lambda: () -> Unit) = lambda()
    /**
     * Socket work is a no-op, so only the states' own decisions show.
     */
    override fun tryConnect() {}
    override fun tryReconnect() {}
    override fun tryDisconnect() {}
    /**
     * Only records the new state; see `states`.
     */
    override fun changeState(newState: SocketConnectionState) = states.add(newState)
    override fun startStateTimer(delay: Milliseconds) {}
    override fun stopStateTimer() {}
    override fun setLogiCommandSucceeded(command: LogiEventCommand.Succeeded) {}
    override fun notifyReconnected() { events += "reconnected" }
    override fun notifyReconnectionStarted() { events += "reconnectStarted" }
    override fun notifyReconnectionFailed() { events += "reconnectFailed" }
    override fun notifyConnected() { events += "connected" }
    override fun notifyDisconnected() { events += "disconnected" }
    override fun startPinger() {}
}

/**
 * A failed LOGI carrying the error flag and the given code.
 */
private fun failedLogi(code: Int) = LogiEventCommand.Failed("""{"error":true,"code":$code}""")

@RunWith(RobolectricTestRunner::class)
class ConnectionStateTest {
    @Test
    fun reconnectingGivesUpOnlyAtMaxRetryCount() {
        val ctx = StatesContext(ConnectionConfig(maxRetryCount = 3))
        val state = ReconnectingState(lazyCallNotAllowed = false)
        state.connect(ctx, ctx.handler)
        repeat(2) { state.onWebSocketClosedUnexpectedly(ctx, 1006) }
        assertEquals(listOf<SocketConnectionState>(), ctx.states)
        assertEquals(listOf(null to 800200), ctx.results)
        state.onLogiReceived(ctx, failedLogi(500901))
        assertEquals(500901, (ctx.states.single() as InternalDisconnectedState).cause?.code)
        assertEquals(listOf("reconnectFailed"), ctx.events)
        state.onDestroy(ctx)

        // maxRetryCount -1 sets no limit: ten closes bring no state change and a retryCount of 10.
        // Intervals of 1 ms keep each scheduled delay tiny.
        val unlimited = StatesContext(ConnectionConfig(maxRetryCount = -1, retryInterval = 1, maxRetryInterval = 1))
        val endless = ReconnectingState(lazyCallNotAllowed = false)
        repeat(10) { endless.onWebSocketClosedUnexpectedly(unlimited, 1006) }
        assertEquals(listOf<SocketConnectionState>() to 10, unlimited.states to endless.retryCount)
        endless.onDestroy(unlimited)
    }

    @Test
    fun sessionRelatedLogiErrorWhileReconnectingAsksForANewKeyWithoutARetry() {
        val ctx = StatesContext(ConnectionConfig(maxRetryCount = 1))
        val state = ReconnectingState(lazyCallNotAllowed = false)
        state.onLogiReceived(ctx, failedLogi(400309))
        assertEquals(listOf("sessionError:400309"), ctx.events)
        assertEquals(listOf<SocketConnectionState>() to 0, ctx.states to state.retryCount)
    }

    @Test
    fun connectingFailureLogsOutDisconnectsOrFallsBackToTheCachedUser() {
        // Runs one failed LOGI on a fresh connecting state and returns the context for the
        // asserts.
        fun fail(ctx: StatesContext, code: Int) = ctx.also { ConnectingState(it.handler, false).onLogiReceived(it, failedLogi(code)) }
        val cleared = fail(StatesContext(hasSessionKey = true), 400302)
        assertEquals(LogoutState(LogoutReason.LOGI_EXCEPTION), cleared.states.single())
        assertEquals(listOf(null to 400302), cleared.results)

        assertTrue(fail(StatesContext(hasSessionKey = true), 500901).states.single() is InternalDisconnectedState)

        val cached = fail(StatesContext(useLocalCache = true, cachedUser = AuthUser("me")), 500901)
        assertEquals(listOf("me" to 500901), cached.results)
        assertEquals(listOf("connected"), cached.events)
        assertTrue(cached.states.single() is InternalDisconnectedState)

        val notCached = fail(StatesContext(useLocalCache = true, cachedUser = AuthUser("me")), 400302)
        assertEquals(listOf(null to 400302), notCached.results)
        assertTrue(notCached.states.single() is LogoutState)
    }

    @Test
    fun unexpectedCloseWhenConnectedReconnectsButNetworkLossWaits() {
        val ctx = StatesContext()
        val connected = ConnectedState(LogiEventCommand.Succeeded("""{"user_id":"me"}"""))
        connected.onWebSocketClosedUnexpectedly(ctx, 1006)
        ctx.states.single().onStateDispatched(ctx)
        assertTrue(ctx.states.last() is ReconnectingState)
        ctx.states.clear()
        connected.onNetworkDisconnected(ctx)
        ctx.states.single().onStateDispatched(ctx)
        assertEquals(1, ctx.states.size)
    }

    @Test
    fun retryDelayGrowsUpToTheCapAndLogiTellsSeconds() {
        val config = ConnectionConfig(retryInterval = 1000, retryMultiplier = 2.0, maxRetryInterval = 5000)
        assertEquals(listOf(0L, 1000L, 2000L, 4000L, 5000L), (0..4).map(config::getRetryDelayMillis))
        // fromLogi takes seconds and yields milliseconds: ping 20 → 20_000, pong 0.5 → 500,
        // interval 2 → 2_000, max 60 → 60_000. The multiplier 3 and retry_cnt 4 are kept as they
        // are.
        val logi = """{"ping_interval":20,"pong_timeout":0.5,"reconnect":{"interval":2,"mul":3,"max_interval":60,"retry_cnt":4}}"""
        assertEquals(
            ConnectionConfig(20_000, 500, 0, 4, 2_000, 3.0, 60_000),
            ConnectionConfig.fromLogi(JsonParser.parseString(logi).asJsonObject),
        )
    }
}
