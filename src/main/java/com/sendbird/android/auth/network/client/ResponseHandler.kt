package com.sendbird.android.auth.network.client

import com.sendbird.android.auth.internal.utils.Response

/**
 * Gets a request's outcome, success or failure, as one Response.
 */
internal fun interface ResponseHandler<T> {
    fun onResult(response: Response<T>)
}

/**
 * OkHttp client that an API request is sent with.
 */
internal enum class OkHttpType {
    /**
     * The only client type there is.
     */
    DEFAULT,
}

/**
 * Marks a socket event that an API request's result already holds.
 */
internal data class SocketEventDedupData(val requestId: String)
