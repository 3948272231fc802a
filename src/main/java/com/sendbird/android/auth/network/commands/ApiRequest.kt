/*
 * Declares the settings that each API request carries beyond the base Request: a URL, plus
 * defaulted flags for acknowledgement, dedup, HTTP client type, session refresh, headers, logging
 * and waiting for a connection. The GET, POST, PUT, PATCH and DELETE interfaces extend it, and
 * implementers override only the defaults they need.
 */
package com.sendbird.android.auth.network.commands

import com.sendbird.android.auth.network.client.OkHttpType
import com.sendbird.android.auth.network.client.SocketEventDedupData

/**
 * Request marker interface that should be called with APIs
 */
internal interface ApiRequest : Request {
    override val isAckRequired: Boolean
        get() = true

    /**
     * The URL is the only member here without a default, so every implementer must supply it.
     */
    val url: String
    val apiDedupKey: String?
        get() = null

    val socketEventDedupDataSet: Set<SocketEventDedupData>?
        get() = null

    val okHttpType: OkHttpType
        get() = OkHttpType.DEFAULT

    val autoRefreshSession: Boolean
        get() = true

    val currentUserId: String?
        get() = null

    val customHeader: Map<String, String>
        get() = emptyMap()

    val logEnabled: Boolean
        get() = true

    val skipApiDedup: Boolean
        get() = false

    val waitUntilConnected: Boolean
        get() = true

    val isSessionKeyRequired: Boolean
        get() = true

    val isCurrentUserRequired: Boolean
        get() = true
}
