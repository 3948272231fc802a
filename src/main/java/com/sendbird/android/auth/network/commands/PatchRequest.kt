package com.sendbird.android.auth.network.commands

import okhttp3.RequestBody

/**
 * Request marker interface that should be called with Patch methods.
 */
internal interface PatchRequest : ApiRequest {
    /**
     * Unlike DELETE, a PATCH must always supply a body.
     */
    fun getRequestBody(): RequestBody
}
