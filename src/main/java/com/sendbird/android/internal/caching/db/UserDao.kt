package com.sendbird.android.internal.caching.db

import com.sendbird.android.internal.caching.UserCacheParams
import com.sendbird.android.user.User

internal interface UserDao : BaseDao {
    /**
     * Both return only the users actually written.
     */
    fun upsertAll(users: List<UserCacheParams>): List<User>

    /**
     * Unlike upsertAll, it never inserts a user that has no stored row.
     */
    fun updateAll(users: List<UserCacheParams>): List<User>
}
