package com.sendbird.android.auth

/**
 * Session key state; a refresh is given the error code that made the key unusable.
 */
internal interface SessionInterface {
    val hasSessionKey: Boolean
    val sessionKey: String?

    /**
     * Asks for a new session key after an error with [code].
     */
    fun refreshSession(code: Int)
}
