/*
 * Contract for a user cache with a memory and a database side. Update and upsert take
 * UserCacheParams lists and a mode that defaults to MEMORY_AND_DB, and return User lists; the
 * remaining members read, remove or clear cached users.
 */
package com.sendbird.android.internal.caching

import com.sendbird.android.user.User

internal interface UserDataSource {

    fun updateUsers(
        userCacheParamsList: List<UserCacheParams>,
        userUpsertType: DataSourceUpsertMode = DataSourceUpsertMode.MEMORY_AND_DB
    ): List<User>

    fun upsertUsers(
        userCacheParamsList: List<UserCacheParams>,
        userUpsertType: DataSourceUpsertMode = DataSourceUpsertMode.MEMORY_AND_DB
    ): List<User>

    fun getUserFromMemCache(userId: String): User?
    fun deleteUsersFromMemCache(userIds: List<String>): List<User>
    fun clearMemoryCache()
    fun clearDb(): Boolean
}
