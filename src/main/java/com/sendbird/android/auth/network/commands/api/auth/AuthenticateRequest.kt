/*
 * Builds the POST that authenticates a user before any session exists. The URL carries the
 * URL-encoded user ID. The JSON body carries the app ID, session, cache, extra-data and
 * config-timestamp settings. A non-empty access token goes into a header. No current user or
 * session key is required, and session refresh and waiting for a connection are both off.
 */
package com.sendbird.android.auth.network.commands.api.auth

import com.google.gson.JsonObject
import com.sendbird.android.auth.internal.utils.toRequestBody
import com.sendbird.android.auth.internal.utils.urlEncodeUtf8
import com.sendbird.android.auth.network.commands.PostRequest
import com.sendbird.android.auth.network.commands.api.AuthApi
import okhttp3.RequestBody

internal class AuthenticateRequest(
    userId: String,
    private val appId: String,
    private val accessToken: String?,
    private val expiringSession: Boolean,
    private val useLocalCache: Boolean,
    private val includeExtraData: String,
    private val configTs: Long,
) : PostRequest {
    /**
     * The user ID is URL-encoded before it fills the path template, so characters such as "/" or
     * spaces cannot split the path.
     */
    override val url: String = AuthApi.USERS_USERID_AUTHENTICATION.url(true).format(userId.urlEncodeUtf8())
    override val isCurrentUserRequired: Boolean = false
    override val isSessionKeyRequired: Boolean = false
    override val autoRefreshSession: Boolean = false
    override val waitUntilConnected: Boolean = false

    /**
     * The JSON is rebuilt from the constructor values on every read, so each access returns a new
     * body.
     */
    override val requestBody: RequestBody
        get() {
            val requestBodyJson = JsonObject().apply {
                addProperty("expiring_session", expiringSession)
                addProperty("include_logi", true)
                addProperty("include_extra_data", includeExtraData)
                addProperty("uikit_config", true)
                addProperty("use_local_cache", useLocalCache)
                addProperty("app_id", appId)
                addProperty("config_ts", configTs)
            }
            return requestBodyJson.toRequestBody()
        }

    override val customHeader: Map<String, String>
        get() = mutableMapOf<String, String>().apply {
            // A null or empty token adds no header, which leaves the map empty.
            accessToken?.takeIf { it.isNotEmpty() }?.also { accessToken ->
                put("Access-Token", accessToken)
            }
        }
}
