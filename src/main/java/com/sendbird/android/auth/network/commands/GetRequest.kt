package com.sendbird.android.auth.network.commands

/**
 * Request marker interface that should be called with GET methods.
 */
internal interface GetRequest : ApiRequest {
    /**
     * Defaults send no query parameters at all.
     */
    fun getParams(): Map<String, String>? = null
    fun getParamsWithListValue(): Map<String, Collection<String>?> = emptyMap()
}
