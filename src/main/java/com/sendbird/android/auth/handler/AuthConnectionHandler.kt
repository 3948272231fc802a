package com.sendbird.android.auth.handler

/**
 * Connection events of the auth layer, broadcast through SendbirdAuthContext.connectionHandlerBroadcaster.
 */
internal interface AuthConnectionHandler {
    /**
     * userId is the user whose connection opened or closed.
     */
    fun onConnected(userId: String)
    fun onDisconnected(userId: String)
    fun onReconnectStarted()
    fun onReconnectSucceeded()
    fun onReconnectFailed()
}
