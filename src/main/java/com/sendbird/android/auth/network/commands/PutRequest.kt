package com.sendbird.android.auth.network.commands

import com.sendbird.android.exception.SendbirdException
import okhttp3.RequestBody

/**
 * Request marker interface that should be called with PUT methods.
 */
internal interface PutRequest : ApiRequest {
    /**
     * Building the body may fail with SendbirdException before any request is sent.
     */
    @Throws(SendbirdException::class)
    fun getRequestBody(): RequestBody
}
