package com.sendbird.android.auth.internal.utils

import com.sendbird.android.exception.SendbirdException

/**
 * Result of a request: a value or the error that ended it.
 */
internal sealed class Response<out T> {
    /**
     * The value can be null, e.g. an API answer with a blank body.
     */
    data class Success<out T>(val value: T) : Response<T>()
    data class Failure(val e: SendbirdException) : Response<Nothing>()
}
