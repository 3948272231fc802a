package com.sendbird.android.auth.util

internal const val ERR_DEACTIVATED_USER = 400300
internal const val ERR_USER_NOT_FOUND = 400301
internal const val ERR_INVALID_ACCESS_TOKEN = 400302
/**
 * Not a clear-data code: an expired key gets refreshed and the user data is kept.
 */
internal const val ERR_SESSION_KEY_EXPIRED = 400309
/**
 * Unlike an expired key, a revoked token clears the user data.
 */
internal const val ERR_SESSION_TOKEN_REVOKED = 400310

/**
 * Errors after which the user's data may not be kept: the user can't log in with it again.
 */
internal fun Int.isClearUserDataErrorCode(): Boolean =
    this == ERR_DEACTIVATED_USER || this == ERR_USER_NOT_FOUND || this == ERR_INVALID_ACCESS_TOKEN || this == ERR_SESSION_TOKEN_REVOKED

/**
 * Errors that a new session key mends.
 */
internal fun Int.isSessionRelatedError(): Boolean = this == ERR_SESSION_KEY_EXPIRED
