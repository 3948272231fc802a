/*
 * Pairs a User with a Long updatedAt so both travel together into UserDataSource update and upsert
 * calls.
 */
package com.sendbird.android.internal.caching

import com.sendbird.android.user.User

internal data class UserCacheParams(
    val user: User,
    val updatedAt: Long
)
