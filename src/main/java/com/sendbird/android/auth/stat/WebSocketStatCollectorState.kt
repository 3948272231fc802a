/*
 * Tracks one WebSocket connection attempt as a chain of immutable states, each holding the stat
 * data gathered so far, and turns finished attempts into stat records for a
 * WebSocketStatCollector. The path runs Idle, ConnectionStarted, WsOpened, Connected,
 * Disconnected, and ConnectionStarted or WsOpened can branch to ConnectionFailed. Each toX method
 * builds the next state by copying fields forward and stamping latencies from getDeviceTimestamp
 * against connectionStartedAt. In onStateChanged, Connected appends a stat, while ConnectionFailed
 * and Disconnected append one and then call initializeState on the collector.
 */
package com.sendbird.android.auth.stat

import com.sendbird.android.auth.internal.utils.getDeviceTimestamp
import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.exception.SendbirdException
import java.util.UUID

internal sealed interface WebSocketStatCollectorState {
    /**
     * Derived from the runtime class, so log lines name the concrete state, such as "Connected
     * onStateChanged()".
     */
    val stateName: String
        get() = this::class.java.simpleName

    /**
     * The default only logs; overriding states call super first so the log line comes before any
     * stat is appended.
     */
    fun onStateChanged(webSocketStatCollector: WebSocketStatCollector) {
        Logger.d("$stateName onStateChanged()")
    }

    class Idle(val data: WebSocketStatData.IdleStatData? = null) : WebSocketStatCollectorState {
        /**
         * With null data this is a fresh attempt with a new UUID and trial 1; data from
         * ConnectionFailed.toIdle keeps the old connectionId and its raised trial count.
         */
        fun toConnectionStarted(hostUrl: String): ConnectionStarted {
            return ConnectionStarted(
                WebSocketStatData.ConnectionStartedStatData(
                    hostUrl = hostUrl,
                    connectionId = data?.connectionId ?: UUID.randomUUID().toString(),
                    connectionStartedAt = getDeviceTimestamp(),
                    accumulatedTrial = data?.accumulatedTrial ?: 1
                )
            )
        }
    }

    data class ConnectionStarted(val data: WebSocketStatData.ConnectionStartedStatData) : WebSocketStatCollectorState {
        /**
         * The open latency is the time elapsed since start, e.g. started at 1000 and opened at
         * 1250 gives 250.
         */
        fun toWsOpened(dnsLookUpResult: DnsLookUpResult?): WsOpened {
            return WsOpened(
                WebSocketStatData.WsOpenedStatData(
                    hostUrl = data.hostUrl,
                    connectionId = data.connectionId,
                    connectionStartedAt = data.connectionStartedAt,
                    webSocketOpenedLatency = getDeviceTimestamp() - data.connectionStartedAt,
                    accumulatedTrial = data.accumulatedTrial,
                    dnsLookUpResult = dnsLookUpResult
                )
            )
        }

        /**
         * A failure before the socket opened stamps webSocketOpenedLatency at failure time and
         * leaves logiReceivedLatency null.
         */
        fun toConnectionFailed(e: SendbirdException): ConnectionFailed {
            return ConnectionFailed(
                WebSocketStatData.ConnectionFailedStatData(
                    hostUrl = data.hostUrl,
                    connectionId = data.connectionId,
                    connectionStartedAt = data.connectionStartedAt,
                    accumulatedTrial = data.accumulatedTrial,
                    webSocketOpenedLatency = getDeviceTimestamp() - data.connectionStartedAt,
                    logiReceivedLatency = null,
                    e = e
                )
            )
        }
    }

    data class WsOpened(val data: WebSocketStatData.WsOpenedStatData) : WebSocketStatCollectorState {
        /**
         * After the open, the failure time goes into logiReceivedLatency and the open latency
         * already measured is kept.
         */
        fun toConnectionFailed(e: SendbirdException): ConnectionFailed {
            return ConnectionFailed(
                WebSocketStatData.ConnectionFailedStatData(
                    hostUrl = data.hostUrl,
                    connectionId = data.connectionId,
                    connectionStartedAt = data.connectionStartedAt,
                    accumulatedTrial = data.accumulatedTrial,
                    webSocketOpenedLatency = data.webSocketOpenedLatency,
                    logiReceivedLatency = getDeviceTimestamp() - data.connectionStartedAt,
                    e = e
                )
            )
        }

        /**
         * logiReceivedLatency is measured from connectionStartedAt, not from the open, so it
         * includes the open latency: opened at 250 and connected at 400 gives 400.
         */
        fun toConnected(): Connected {
            return Connected(
                WebSocketStatData.ConnectedStatData(
                    hostUrl = data.hostUrl,
                    connectionId = data.connectionId,
                    connectionStartedAt = data.connectionStartedAt,
                    webSocketOpenedLatency = data.webSocketOpenedLatency,
                    accumulatedTrial = data.accumulatedTrial,
                    logiReceivedLatency = getDeviceTimestamp() - data.connectionStartedAt,
                    dnsLookUpResult = data.dnsLookUpResult
                )
            )
        }
    }

    data class Connected(val data: WebSocketStatData.ConnectedStatData) : WebSocketStatCollectorState {
        override fun onStateChanged(webSocketStatCollector: WebSocketStatCollector) {
            super.onStateChanged(webSocketStatCollector)

            // A stat is appended only when createStat returns one; otherwise the state change only
            // logs.
            createStat()?.also(webSocketStatCollector::appendStat)
        }

        /**
         * Only the host, the connection id and the close details carry over; timing data and the
         * trial count are dropped.
         */
        fun toDisconnected(errorCode: Int, reason: String): Disconnected {
            return Disconnected(
                WebSocketStatData.DisconnectedStatData(
                    hostUrl = data.hostUrl,
                    connectionId = data.connectionId,
                    errorCode = errorCode,
                    reason = reason
                )
            )
        }

        private fun createStat(): WebSocketConnectionStat? {
            // Both values must be positive; an open stamped at the same timestamp as the start
            // gives a latency of 0, and no stat is reported.
            return if (data.connectionStartedAt > 0 && data.webSocketOpenedLatency > 0) {
                WebSocketConnectionStat(
                    connectionId = data.connectionId,
                    hostUrl = data.hostUrl,
                    success = true,
                    webSocketOpenedLatency = data.webSocketOpenedLatency,
                    accumulatedTrial = data.accumulatedTrial,
                    logiReceivedLatency = data.logiReceivedLatency,
                    // Connections that only succeeded via the fallback DNS are reported with a dedicated code.
                    errorCode = if (data.dnsLookUpResult == DnsLookUpResult.SUCCEEDED_WITH_FALLBACK_DNS) {
                        // The dedicated code is reported even though success is true, so
                        // consumers must not treat a non-null errorCode as a failure.
                        800210
                    } else null,
                    errorDescription = if (data.dnsLookUpResult == DnsLookUpResult.SUCCEEDED_WITH_FALLBACK_DNS) {
                        "WebSocket connection succeeded with fallback DNS"
                    } else null
                )
            } else null
        }
    }

    data class ConnectionFailed(val data: WebSocketStatData.ConnectionFailedStatData) : WebSocketStatCollectorState {
        override fun onStateChanged(webSocketStatCollector: WebSocketStatCollector) {
            super.onStateChanged(webSocketStatCollector)

            createStat()?.also(webSocketStatCollector::appendStat)
            // The stat is appended before initializeState, so the failed attempt's record is kept
            // before the collector's state changes.
            webSocketStatCollector.initializeState()
        }

        /**
         * The connectionId is kept and the trial count rises, e.g. trial 2 fails and Idle holds 3,
         * which toConnectionStarted passes on to the next attempt.
         */
        fun toIdle(): Idle {
            return Idle(
                WebSocketStatData.IdleStatData(
                    hostUrl = data.hostUrl,
                    connectionId = data.connectionId,
                    accumulatedTrial = data.accumulatedTrial + 1
                )
            )
        }

        private fun createStat(): WebSocketConnectionStat? {
            // For failures from ConnectionStarted the open latency was stamped at failure time, so
            // it is usually positive; a zero start time still suppresses the stat.
            return if (data.connectionStartedAt > 0 && data.webSocketOpenedLatency > 0) {
                WebSocketConnectionStat(
                    connectionId = data.connectionId,
                    hostUrl = data.hostUrl,
                    success = false,
                    webSocketOpenedLatency = data.webSocketOpenedLatency,
                    accumulatedTrial = data.accumulatedTrial,
                    logiReceivedLatency = data.logiReceivedLatency,
                    errorCode = data.e.code,
                    errorDescription = data.e.message
                )
            } else null
        }
    }

    data class Disconnected(val data: WebSocketStatData.DisconnectedStatData) : WebSocketStatCollectorState {
        override fun onStateChanged(webSocketStatCollector: WebSocketStatCollector) {
            super.onStateChanged(webSocketStatCollector)

            // Unlike the other terminal states there is no guard, so every disconnect appends a
            // stat.
            webSocketStatCollector.appendStat(createStat())
            webSocketStatCollector.initializeState()
        }

        /**
         * A clean disconnect ends the attempt series: the next connection gets a new UUID and its
         * trial count restarts at 1.
         */
        fun toIdle(): Idle {
            return Idle(
                WebSocketStatData.IdleStatData(
                    hostUrl = data.hostUrl,
                    connectionId = UUID.randomUUID().toString(),
                    accumulatedTrial = 1
                )
            )
        }

        private fun createStat(): WebSocketDisconnectedStat {
            return WebSocketDisconnectedStat(
                disconnectCode = data.errorCode,
                disconnectReason = data.reason
            )
        }
    }
}
