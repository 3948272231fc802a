package com.sendbird.android.auth.network.commands.api

/**
 * REST paths of the connection layer; %s stands for the user id.
 */
internal enum class AuthApi(private val path: String) {
    USERS_USERID_AUTHENTICATION("users/%s/authentication"),
    USERS_USERID_SESSION_KEY("users/%s/session_key"),
    SDK_STATISTICS("sdk/statistics");

    /**
     * The path, with the API version prefix when [withVersion].
     */
    fun url(withVersion: Boolean): String = if (withVersion) "/$VERSION/$path" else "/$path"

    /**
     * The path as apps may call it, always versioned.
     */
    fun publicUrl(): String = url(true)

    private companion object {
        // For example, USERS_USERID_SESSION_KEY.url(true) gives "/v3/users/%s/session_key", and
        // url(false) gives "/users/%s/session_key".
        const val VERSION = "v3"
    }
}
