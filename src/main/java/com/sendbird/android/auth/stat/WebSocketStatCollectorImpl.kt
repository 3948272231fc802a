/*
 * Tracks one web-socket connection's lifecycle as a state machine and passes stats on to the
 * StatCollectorManager. Each callback checks the current state, asks it for a successor through
 * its transition methods, and installs the successor with changeState. changeState then calls
 * onStateChanged on the new state, passing this collector. Every method is synchronized on the
 * instance, so transitions never interleave. The expected order is start, socket opened, LOGI
 * received, then disconnect or failure, with initializeState returning to Idle.
 */
package com.sendbird.android.auth.stat

import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand.Failed
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand.Succeeded
import com.sendbird.android.auth.stat.WebSocketStatCollectorState.Connected
import com.sendbird.android.auth.stat.WebSocketStatCollectorState.ConnectionFailed
import com.sendbird.android.auth.stat.WebSocketStatCollectorState.ConnectionStarted
import com.sendbird.android.auth.stat.WebSocketStatCollectorState.Disconnected
import com.sendbird.android.auth.stat.WebSocketStatCollectorState.Idle
import com.sendbird.android.auth.stat.WebSocketStatCollectorState.WsOpened
import com.sendbird.android.auth.util.ERR_SESSION_KEY_EXPIRED
import com.sendbird.android.exception.SendbirdException

internal class WebSocketStatCollectorImpl(
    private val statsCollectorManager: StatCollectorManager
) : WebSocketStatCollector {
    /**
     * Starts as Idle and is replaced only through changeState.
     */
    private var webSocketStatCollectorState: WebSocketStatCollectorState = Idle()

    @Synchronized
    override fun onWebSocketConnectionStarted(hostUrl: String) {
        Logger.d("onWebSocketConnectionStarted")
        // A start is recorded only from Idle. A start in any other state, such as Connected, drops
        // the tracked attempt and resets to Idle, and the new hostUrl is not tracked.
        changeState(
            when (val state = webSocketStatCollectorState) {
                is Idle -> state.toConnectionStarted(hostUrl)
                else -> Idle()
            }
        )
    }

    @Synchronized
    override fun onWebSocketOpened(dnsLookUpResult: DnsLookUpResult?) {
        Logger.d("onWebSocketOpened(dnsLookUpResult: $dnsLookUpResult)")
        // Opening counts only right after a start, and out of order it resets to Idle. The DNS
        // result may be null and is passed to the state as given.
        changeState(
            when (val state = webSocketStatCollectorState) {
                is ConnectionStarted -> state.toWsOpened(dnsLookUpResult)
                else -> Idle()
            }
        )
    }

    @Synchronized
    override fun onLogiReceived(logiEventCommand: LogiEventCommand) {
        Logger.d("onLogiReceived")
        // A LOGI command outside WsOpened is ignored with no state change. In WsOpened, Succeeded
        // moves to Connected and Failed carries its exception into ConnectionFailed.
        when (val state = webSocketStatCollectorState) {
            is WsOpened -> changeState(
                when (logiEventCommand) {
                    is Succeeded -> state.toConnected()
                    is Failed -> state.toConnectionFailed(logiEventCommand.exception)
                }
            )
            else -> return
        }
    }

    @Synchronized
    override fun onDisconnected(code: Int, reason: String) {
        Logger.d("onDisconnected(code: $code, reason: $reason)")
        // Only a connected socket records a disconnect, and any other state ignores it.
        when (val state = webSocketStatCollectorState) {
            is Connected -> changeState(state.toDisconnected(code, reason))
            else -> return
        }
    }

    @Synchronized
    override fun onConnectionFailed(e: SendbirdException) {
        Logger.d("onConnectionFailed(e: $e)")
        // The return inside the when exits the whole method, so a failure in Idle, Connected or a
        // terminal state never reaches changeState.
        changeState(
            when (val state = webSocketStatCollectorState) {
                is ConnectionStarted -> state.toConnectionFailed(e)
                is WsOpened -> state.toConnectionFailed(e)
                else -> return
            }
        )
    }

    @Synchronized
    override fun onSessionError() {
        Logger.d("onSessionError")
        // Resets unconditionally and drops any partial attempt without passing through a terminal
        // state.
        changeState(Idle())
    }

    @Synchronized
    override fun onSessionRefreshed() {
        Logger.d("onSessionRefreshed")
        // Changes no state. A refresh appends a disconnect stat with the session-expired code,
        // whatever the current state.
        appendStat(WebSocketDisconnectedStat(disconnectCode = ERR_SESSION_KEY_EXPIRED, disconnectReason = "session_expired"))
    }

    @Synchronized
    override fun onEnterBackground() {
        Logger.d("onEnterBackground")
        // Like a session error, backgrounding resets to Idle from any state.
        changeState(Idle())
    }

    @Synchronized
    override fun initializeState() {
        Logger.d("initializeState")
        // Only ConnectionFailed and Disconnected go back to Idle here. In any other state,
        // including mid-connection, nothing changes.
        changeState(
            when (val state = webSocketStatCollectorState) {
                is ConnectionFailed -> state.toIdle()
                is Disconnected -> state.toIdle()
                else -> return
            }
        )
    }

    @Synchronized
    override fun appendStat(stat: DefaultStat) = statsCollectorManager.append(stat)

    @Synchronized
    private fun changeState(nextState: WebSocketStatCollectorState) {
        Logger.d("changeState ${webSocketStatCollectorState::class.simpleName} -> ${nextState::class.simpleName}")
        // The state is assigned before onStateChanged runs. If that hook calls back into this
        // collector, the monitor lock is reentrant and the call sees the new state.
        webSocketStatCollectorState = nextState

        nextState.onStateChanged(this)
    }
}
