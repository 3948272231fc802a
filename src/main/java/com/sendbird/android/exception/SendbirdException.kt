/*
 * Defines the SDK's exception, which carries an integer error code alongside the message and
 * cause, and fixed-code subclasses for network, connection, session and pong failures.
 */
package com.sendbird.android.exception

import com.sendbird.android.auth.util.ERR_SESSION_TOKEN_REVOKED

/**
 * Error of the SDK; [code] tells the server's or the SDK's error code.
 */
open class SendbirdException : Exception {
    /**
     * Each constructor sets it, and it is 0 when no code is passed.
     */
    val code: Int

    constructor(message: String?, code: Int = 0) : super(message) {
        this.code = code
    }

    constructor(message: String?, cause: Throwable?, code: Int = 0) : super(message, cause) {
        this.code = code
    }

    constructor(cause: Throwable?, code: Int = 0) : super(cause) {
        this.code = code
    }

    /**
     * Shows the code and message but not the cause.
     */
    override fun toString(): String = "SendbirdException(code=$code, message=$message)"
}

/**
 * Shares 800120 with SendbirdPongTimedOutException, so only the class tells them apart; the two
 * 800200 classes likewise share a code.
 */
class SendbirdNetworkException(message: String?, cause: Throwable? = null) : SendbirdException(message, cause, 800120)

class SendbirdConnectionClosedException(message: String?) : SendbirdException(message, 800200)

class SendbirdConnectionClosedAfterDnsException(message: String?) : SendbirdException(message, 800200)

class SendbirdConnectionCanceledException(message: String?) : SendbirdException(message, 800102)

class SendbirdSessionRevokedException(message: String?) : SendbirdException(message, ERR_SESSION_TOKEN_REVOKED)

class SendbirdPongTimedOutException(message: String?) : SendbirdException(message, 800120)
