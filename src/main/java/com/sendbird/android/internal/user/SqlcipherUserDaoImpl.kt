/*
 * Stores users in sendbird_user_table, each row holding query columns plus the serialized user.
 * upsertAll and updateAll each run a whole batch in one transaction on writer. Both go through the
 * private update, whose WHERE clause rewrites a row only when the incoming updatedAt is strictly
 * newer and the hash differs. Their results hold only the users whose rows were inserted or
 * changed.
 */
package com.sendbird.android.internal.user

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import com.sendbird.android.internal.caching.UserCacheParams
import com.sendbird.android.internal.caching.cipherTransaction
import com.sendbird.android.internal.caching.db.SqlcipherContentProvider
import com.sendbird.android.internal.caching.db.UserDao
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.log.PredefinedTag
import com.sendbird.android.user.User
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * Users in sendbird_user_table. A stored user is replaced only by a newer version (updatedAt) with
 * other content (hash), the rule of UserDataSourceImpl's memory cache.
 */
internal class SqlcipherUserDaoImpl(writer: SQLiteDatabase, reader: SQLiteDatabase) :
    SqlcipherContentProvider<User>(writer, reader), UserDao {
    override val tableName: String = "sendbird_user_table"

    override fun clear() {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherUserDaoImpl::clear()")
        delete(tableName, null, null)
    }

    /**
     * A constraint clash on insert falls back to the conditional update. For example, with the
     * stored row at updated_at 100 and hash 7, an incoming 200 with hash 9 is written and
     * returned, while 200 with hash 7, or 50, changes nothing and is left out.
     */
    override fun upsertAll(users: List<UserCacheParams>): List<User> = writer.cipherTransaction {
        users.filter { params ->
            try {
                insertOrThrow(tableName, toContentValues(params))
                true
            } catch (e: SQLException) {
                update(params) > 0
            }
        }.map { it.user }
    }

    /**
     * Never inserts, so users with no row are dropped from the result.
     */
    override fun updateAll(users: List<UserCacheParams>): List<User> = writer.cipherTransaction {
        users.filter { update(it) > 0 }.map { it.user }
    }

    /**
     * An equal timestamp does not replace the stored row, because the comparison is a strict
     * less-than.
     */
    private fun update(params: UserCacheParams): Long = update(
        tableName,
        toContentValues(params),
        "user_id = ? AND user_updated_at < ? AND user_hash != ?",
        arrayOf(params.user.userId, params.updatedAt.toString(), params.user._dbHash.toString())
    )

    /**
     * Swaps the 0 written by toContentValues(User) for params.updatedAt, the value later updates
     * compare against.
     */
    private fun toContentValues(params: UserCacheParams) =
        toContentValues(params.user).apply { put("user_updated_at", params.updatedAt) }

    /**
     * Reads only serialized_data; the other columns serve queries.
     */
    override fun cursorToEntity(cursor: Cursor): User? =
        User.buildFromSerializedData(cursor.getBlob(cursor.getColumnIndexOrThrow("serialized_data")))

    override fun toContentValues(content: User): ContentValues = ContentValues().apply {
        put("user_id", content.userId)
        put("user_nickname", content.nickname)
        put("user_plain_profile_url", content.plainProfileImageUrl)
        put("user_require_auth", content.requireAuth)
        put("user_updated_at", 0L)
        put("user_hash", content._dbHash)
        put("serialized_data", content.serialize())
    }
}
