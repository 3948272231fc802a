package com.sendbird.android.internal.caching

import com.sendbird.android.internal.caching.db.BaseDao
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Which store a data source writes.
 */
internal enum class DataSourceUpsertMode {
    MEMORY,
    DB,
    MEMORY_AND_DB,
}

/**
 * A cache over the DAO [dao] of [db]; its database jobs run one at a time.
 */
internal abstract class BaseDataSource<T : BaseDao>(open val context: SendbirdContext, open val db: DB) {
    abstract val dao: T

    /**
     * Held by addDBJob and by waiting addDBJobForced calls, so two such jobs never run on the DAO
     * at once.
     */
    private val dbLock = ReentrantLock()

    /**
     * Runs [job] unless the local cache is off; then, or when [job] fails, [defaultValue] is returned.
     */
    fun <R> addDBJob(defaultValue: R, job: (T) -> R): R {
        // Checked before taking the lock, so with the cache off no call waits on a running job.
        if (!context.useLocalCache) return defaultValue
        return dbLock.withLock {
            try {
                job(dao)
            } catch (e: Exception) {
                Logger.dev("DB job failed: $e")
                defaultValue
            }
        }
    }

    /**
     * Runs [job] and passes on what it throws. It runs even with the local cache off when
     * [ignoreErrors] is set (otherwise that throws IllegalStateException); with
     * [waitForCompletion] it first waits for a DB job that is running.
     */
    fun <R> addDBJobForced(ignoreErrors: Boolean, waitForCompletion: Boolean, job: (T) -> R): R {
        check(ignoreErrors || context.useLocalCache) { "The local cache is off." }
        // Without waiting, the job may run while a locked job is running.
        return if (waitForCompletion) dbLock.withLock { job(dao) } else job(dao)
    }
}
