/*
 * A GET request with an empty URL that needs neither a current user nor a session key; only its
 * OkHttp client type varies.
 */
package com.sendbird.android.auth.network.commands.api

import com.sendbird.android.auth.network.client.OkHttpType
import com.sendbird.android.auth.network.commands.GetRequest

internal class DummyRequest(override val okHttpType: OkHttpType) : GetRequest {
    override val url: String = ""
    override val isCurrentUserRequired: Boolean = false
    override val isSessionKeyRequired: Boolean = false
}
