/*
 * Builds the POST that requests a new session key for the current user. The user ID goes
 * URL-encoded into a public URL, and the app ID always travels as a header. The body holds the
 * expiring-session flag and the service values. Unlike authentication, it supplies currentUserId
 * and does not turn off the current-user requirement.
 */
package com.sendbird.android.auth.network.commands.api.connection

import com.google.gson.JsonObject
import com.sendbird.android.auth.constant.Service
import com.sendbird.android.auth.internal.utils.addIf
import com.sendbird.android.auth.internal.utils.addIfNotEmpty
import com.sendbird.android.auth.internal.utils.toRequestBody
import com.sendbird.android.auth.internal.utils.urlEncodeUtf8
import com.sendbird.android.auth.network.commands.PostRequest
import com.sendbird.android.auth.network.commands.api.AuthApi
import okhttp3.RequestBody

internal class RefreshSessionKeyRequest(
    val appId: String,
    val authToken: String?,
    val services: List<Service>,
    val expiringSession: Boolean,
    override val currentUserId: String,
) : PostRequest {
    /**
     * currentUserId is URL-encoded so that any user ID yields a single path segment.
     */
    override val url: String = AuthApi.USERS_USERID_SESSION_KEY.publicUrl().format(currentUserId.urlEncodeUtf8())
    override val isSessionKeyRequired: Boolean = false
    override val autoRefreshSession: Boolean = false
    override val waitUntilConnected: Boolean = false

    /**
     * The body is rebuilt on each read, and each Service contributes only its value field.
     */
    override val requestBody: RequestBody
        get() = JsonObject().apply {
            addIf("expiring_session", true) { expiringSession }
            addIfNotEmpty("services", services.map { it.value })
        }.toRequestBody()

    override val customHeader: Map<String, String>
        get() = mutableMapOf<String, String>().apply {
            // App-Id is always set, and Access-Token is added only when authToken is neither null
            // nor empty.
            put("App-Id", appId)
            authToken?.takeIf { it.isNotEmpty() }?.also {
                put("Access-Token", it)
            }
        }
}
