package com.sendbird.android.handler

/**
 * The app's listener for connection events.
 */
interface ConnectionHandler {
    fun onConnected(userId: String)
    fun onDisconnected(userId: String)
    /**
     * The reconnect callbacks get no user id, unlike onConnected and onDisconnected.
     */
    fun onReconnectStarted()
    fun onReconnectSucceeded()
    fun onReconnectFailed()
}
