/*
 * Keeps cached users in a lock-guarded in-memory map and forwards writes to the database through
 * the UserDao jobs of BaseDataSource. The upsert and update entry points choose memory, database
 * or both from DataSourceUpsertMode. The memory paths replace an entry only when the incoming data
 * is newer and its hash differs, and they return just the users that changed. All map access goes
 * through userCacheLock, so each check and the write that follows it happen together.
 */
package com.sendbird.android.internal.caching

import com.sendbird.android.internal.caching.db.UserDao
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.user.User
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class UserDataSourceImpl(override val context: SendbirdContext, override val db: DB) : BaseDataSource<UserDao>(context, db), UserDataSource {
    override val dao: UserDao
        get() = db.userDao

    /**
     * Guards every read and write of userCache, so the check-then-write steps in the memory
     * upserts cannot interleave across threads.
     */
    private val userCacheLock = ReentrantLock()

    /**
     * This Map holds key value pairs of Map<UserId, UserCacheParams>
     */
    private val userCache: MutableMap<String, UserCacheParams> = ConcurrentHashMap()

    /**
     * For MEMORY_AND_DB the memory result is discarded and only the users returned by the database
     * write are passed back.
     */
    override fun upsertUsers(userCacheParamsList: List<UserCacheParams>, userUpsertType: DataSourceUpsertMode): List<User> {
        Logger.dev(">> UserDataSource::upsertUsers(), userUpsertType: $userUpsertType")
        return when (userUpsertType) {
           DataSourceUpsertMode.MEMORY -> upsertUsersToMemCache(userCacheParamsList)
           DataSourceUpsertMode.DB -> upsertUsersToDb(userCacheParamsList)
           DataSourceUpsertMode.MEMORY_AND_DB -> {
               upsertUsersToMemCache(userCacheParamsList)
               upsertUsersToDb(userCacheParamsList)
           }
        }
    }

    /**
     * Unlike upsertUsers, this logs with Logger.d, and its memory path never adds users that are
     * not already cached.
     */
    override fun updateUsers(userCacheParamsList: List<UserCacheParams>, userUpsertType: DataSourceUpsertMode): List<User> {
        Logger.d(">> UserDataSource::updateUsers(), userUpsertType: $userUpsertType")
        return when (userUpsertType) {
           DataSourceUpsertMode.MEMORY -> updateUsersToMemCache(userCacheParamsList)
           DataSourceUpsertMode.DB -> updateUsersToDb(userCacheParamsList)
           DataSourceUpsertMode.MEMORY_AND_DB -> {
               updateUsersToMemCache(userCacheParamsList)
               updateUsersToDb(userCacheParamsList)
           }
        }
    }

    private fun upsertUsersToDb(users: List<UserCacheParams>): List<User> {
        Logger.dev(">> UserDataSource::upsertUsersToDb()")
        // Returns whatever addDBJob yields for the dao.upsertAll job, with emptyList() passed to
        // it alongside that job.
        return addDBJob(emptyList()) { dao -> dao.upsertAll(users) }
    }

    private fun updateUsersToDb(users: List<UserCacheParams>): List<User> {
        Logger.dev(">> UserDataSource::updateUsersToDb()")
        return addDBJob(emptyList()) { dao -> dao.updateAll(users) }
    }

    /**
     * Returns the caller's User objects for each entry that was inserted or replaced, while the
     * map stores clones. For example, with a cached updatedAt of 100, an incoming 200 with a
     * different _dbHash replaces the entry, but an incoming 200 with the same hash, or an incoming
     * 50, is skipped.
     */
    private fun upsertUsersToMemCache(userCacheParamsList: List<UserCacheParams>): List<User> {
        Logger.dev(">> UserDataSource::upsertUserToMemCache()")
        return userCacheLock.withLock {
            userCacheParamsList.mapNotNull { params ->
                userCache[params.user.userId].let {
                    if (it == null) {
                       // just inserting if not exists in the cache
                        userCache[params.user.userId] = params.copy(user = params.user.clone())
                        params.user
                    } else {
                        // insert if exists in the cache but it's older version
                        if (it.updatedAt < params.updatedAt && it.user._dbHash != params.user._dbHash) {
                            userCache[params.user.userId] = params.copy(user = params.user.clone())
                            params.user
                        } else {
                            null
                        }
                    }
                }
            }
        }
    }

    /**
     * IDs with no cached entry yield null through ?.let, so this path only refreshes users that
     * are already present.
     */
    private fun updateUsersToMemCache(userCacheParamsList: List<UserCacheParams>): List<User> {
        Logger.dev(">> UserDataSource::updateUsersToMemCache()")
        return userCacheLock.withLock {
            userCacheParamsList.mapNotNull { params ->
                userCache[params.user.userId]?.let {
                    if (it.updatedAt < params.updatedAt && it.user._dbHash != params.user._dbHash) {
                        userCache[params.user.userId] = params.copy(user = params.user.clone())
                        params.user
                    } else {
                        null
                    }
                }
            }
        }
    }

    /**
     * Returns the users that were actually removed, so IDs that were not cached are left out.
     */
    override fun deleteUsersFromMemCache(userIds: List<String>): List<User> {
        Logger.dev(">> UserDataSource::deleteUsersFromMemCache()")
        return userCacheLock.withLock {
            userIds.mapNotNull { userId ->
                userCache.remove(userId)?.user
            }
        }
    }

    override fun getUserFromMemCache(userId: String): User? {
        Logger.dev(">> UserDataSource::getUserFromMemCache()")
        return userCacheLock.withLock {
            userCache[userId]?.user
        }
    }

    override fun clearDb(): Boolean {
        Logger.dev(">> UserDataSource::clearDb()")
        // Passes ignoreErrors and waitForCompletion as true to addDBJobForced, and the job returns
        // true once dao.clear() has returned.
        return addDBJobForced(ignoreErrors = true, waitForCompletion = true) { dao ->
            dao.clear()
            true
        }
    }

    override fun clearMemoryCache() {
        Logger.dev(">> UserDataSource::clearMemoryCache()")
        userCacheLock.withLock {
            userCache.clear()
        }
    }
}
