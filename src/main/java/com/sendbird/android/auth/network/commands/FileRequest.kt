package com.sendbird.android.auth.network.commands

/**
 * Request marker interface that should be called when a file needs to be uploaded.
 */
internal interface FileRequest : PostRequest {
    /**
     * Uploads need an id beyond the POST body.
     */
    fun getRequestId(): String
}
