/*
 * Adapts a ConnectionHandler to the AuthConnectionHandler interface. Each of the five callbacks
 * passes its arguments unchanged to the wrapped handler through runOnThreadOption, which receives
 * that handler and a lambda that calls it.
 */
package com.sendbird.android.handler

import com.sendbird.android.auth.handler.AuthConnectionHandler
import com.sendbird.android.internal.utils.runOnThreadOption

/**
 * Each call builds a new anonymous adapter, so two calls on the same handler return two separate
 * objects.
 */
internal fun ConnectionHandler.toAuthConnectionHandler() = object : AuthConnectionHandler {
    override fun onConnected(userId: String) {
        runOnThreadOption(this@toAuthConnectionHandler) { it.onConnected(userId) }
    }

    override fun onDisconnected(userId: String) {
        runOnThreadOption(this@toAuthConnectionHandler) { it.onDisconnected(userId) }
    }

    override fun onReconnectStarted() {
        runOnThreadOption(this@toAuthConnectionHandler) { it.onReconnectStarted() }
    }

    override fun onReconnectSucceeded() {
        runOnThreadOption(this@toAuthConnectionHandler) { it.onReconnectSucceeded() }
    }

    override fun onReconnectFailed() {
        runOnThreadOption(this@toAuthConnectionHandler) { it.onReconnectFailed() }
    }
}
