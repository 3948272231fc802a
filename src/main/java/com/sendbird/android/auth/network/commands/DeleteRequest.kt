package com.sendbird.android.auth.network.commands

import okhttp3.RequestBody

/**
 * Request marker interface that should be called with DELETE methods.
 */
internal interface DeleteRequest : ApiRequest {
    /**
     * All three parameter sources default to empty or null, so a DELETE may carry nothing.
     */
    fun getParams(): Map<String, String>? = null
    fun getParamsWithListValue(): Map<String, Collection<String>?> = emptyMap()
    fun getRequestBody(): RequestBody? = null
}
