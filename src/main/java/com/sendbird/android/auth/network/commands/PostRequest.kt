package com.sendbird.android.auth.network.commands

import com.sendbird.android.exception.SendbirdException
import okhttp3.RequestBody

/**
 * Request marker interface that should be called with Post methods.
 */
internal interface PostRequest : ApiRequest {
    /**
     * Building the body may fail with SendbirdException before any request is sent.
     */
    @get:Throws(SendbirdException::class)
    val requestBody: RequestBody
}
