package com.sendbird.android.internal.caching.db

/**
 * BaseDataSource's type parameter is bounded by this, so every data source can clear its table.
 */
internal interface BaseDao {
    /**
     * Removes every row of the DAO's table.
     */
    fun clear()
}
