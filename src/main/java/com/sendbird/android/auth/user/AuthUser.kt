package com.sendbird.android.auth.user

import com.google.gson.JsonObject
import com.sendbird.android.auth.internal.utils.getStringOrDefault

/**
 * The logged-in user, as the server tells it.
 */
internal data class AuthUser(val userId: String, val nickname: String = "") {
    /**
     * Missing fields become empty strings; LogiEventCommand.parse rejects an empty user_id.
     */
    constructor(json: JsonObject) : this(json.getStringOrDefault("user_id", ""), json.getStringOrDefault("nickname", ""))
}
