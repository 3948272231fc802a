/*
 * Holds snapshots of one web socket connection's statistics as immutable records. Each record
 * carries the host URL and connection id. The timing fields grow from one record type to the next:
 * a start time, then the socket-open latency and DNS result, then the LOGI latency.
 */
package com.sendbird.android.auth.stat

import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.exception.SendbirdException

/**
 * Because the interface is sealed, a `when` over these records can be exhaustive without an else
 * branch.
 */
internal sealed interface WebSocketStatData {
    val hostUrl: String
    val connectionId: String

    data class IdleStatData(
        override val hostUrl: String,
        override val connectionId: String,
        val accumulatedTrial: Int
    ) : WebSocketStatData

    data class ConnectionStartedStatData(
        override val hostUrl: String,
        override val connectionId: String,
        val connectionStartedAt: Long,
        val accumulatedTrial: Int
    ) : WebSocketStatData

    data class WsOpenedStatData(
        override val hostUrl: String,
        override val connectionId: String,
        val connectionStartedAt: Long,
        val accumulatedTrial: Int,
        val webSocketOpenedLatency: Long,
        val dnsLookUpResult: DnsLookUpResult?
    ) : WebSocketStatData

    /**
     * `logiReceivedLatency` may be null here, whereas `ConnectedStatData` requires it. Unlike
     * `WsOpenedStatData` and `ConnectedStatData`, there is no DNS result.
     */
    data class ConnectionFailedStatData(
        override val hostUrl: String,
        override val connectionId: String,
        val connectionStartedAt: Long,
        val accumulatedTrial: Int,
        val webSocketOpenedLatency: Long,
        val logiReceivedLatency: Long?,
        val e: SendbirdException
    ) : WebSocketStatData

    data class ConnectedStatData(
        override val hostUrl: String,
        override val connectionId: String,
        val connectionStartedAt: Long,
        val accumulatedTrial: Int,
        val webSocketOpenedLatency: Long,
        val logiReceivedLatency: Long,
        val dnsLookUpResult: DnsLookUpResult?
    ) : WebSocketStatData

    /**
     * Holds only the close code and reason, with no start time, trial count or latencies.
     */
    data class DisconnectedStatData(
        override val hostUrl: String,
        override val connectionId: String,
        val errorCode: Int,
        val reason: String
    ) : WebSocketStatData
}
