package com.sendbird.android.auth

/**
 * Connection state that the request queue reports, driven by the state machine's commands.
 */
internal enum class AuthConnectionState {
    /**
     * Both connecting and reconnecting report CONNECTING; API requests with waitUntilConnected
     * wait while it holds.
     */
    CONNECTING,
    OPEN,
    CLOSED,
}
