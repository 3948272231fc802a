package com.sendbird.android.auth.constant

/**
 * Services that a session key is issued for.
 */
internal enum class Service(val value: String) {
    /**
     * CHAT is the only service a key can be issued for here.
     */
    CHAT("chat"),
}
