/*
 * Declares the callbacks a connection attempt reports to: the start with its host, the socket
 * opening with its DNS result, the LOGI answer, disconnects and failures, session events and going
 * to background. appendStat takes a finished DefaultStat.
 */
package com.sendbird.android.auth.stat

import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.exception.SendbirdException

/**
 * Fed by the connection states; turns each connection attempt into stats.
 */
internal interface WebSocketStatCollector {
    fun onWebSocketConnectionStarted(hostUrl: String)
    fun onWebSocketOpened(dnsLookUpResult: DnsLookUpResult?)
    fun onLogiReceived(logiEventCommand: LogiEventCommand)
    fun onDisconnected(code: Int, reason: String)
    fun onConnectionFailed(e: SendbirdException)
    fun onSessionError()
    fun onSessionRefreshed()
    fun onEnterBackground()
    fun initializeState()
    fun appendStat(stat: DefaultStat)
}
