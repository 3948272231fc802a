/*
 * Builds and migrates the same channel, message and user cache schema on SQLCipher's
 * SQLiteOpenHelper instead of the Android one, so the file is opened with a password. The
 * DBInitHandler supplies the name and version and gets the onCreate, onUpgrade and onOpened
 * notifications. The library calls onConfigure, then either onCreate or onUpgrade, then onOpen.
 * Upgrade blocks are keyed on the old version and run in ascending order, using single-statement
 * private helpers.
 */
package com.sendbird.android.internal.caching

import android.content.Context
import com.sendbird.android.auth.pref.LocalCachePrefs
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.internal.handler.DBInitHandler
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.log.PredefinedTag
import net.zetetic.database.DatabaseErrorHandler
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook
import net.zetetic.database.sqlcipher.SQLiteOpenHelper

/**
 * password, minimumSupportedVersion, errorHandler, databaseHook and enableWriteAheadLogging pass
 * straight to the SQLCipher helper; the null in the super call is the cursor factory, and the
 * applicationContext avoids keeping the caller's context.
 */
internal open class SqlcipherDatabaseHelper(
    context: Context,
    val handler: DBInitHandler,
    password: String,
    minimumSupportedVersion: Int,
    errorHandler: DatabaseErrorHandler?,
    databaseHook: SQLiteDatabaseHook?,
    enableWriteAheadLogging: Boolean
) : SQLiteOpenHelper(
    context.applicationContext,
    handler.dbName,
    password,
    null,
    handler.dbVersion,
    minimumSupportedVersion,
    errorHandler,
    databaseHook,
    enableWriteAheadLogging
) {
    override fun onCreate(db: SQLiteDatabase) {
        Logger.it(PredefinedTag.DB, ">> SendbirdDataBaseHelper::onCreate()")

        // Notifies the handler before any table is created, so the tables below do not exist yet
        // during that call.
        handler.onCreate()

        // Keep these statements identical to clearAndRecreateDataBase and createUserTable so a new
        // database and a migrated one share one schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_channel_table (channel_url TEXT PRIMARY KEY, created_at INTEGER, channel_type TEXT, has_last_message INTEGER DEFAULT 0, is_frozen INTEGER DEFAULT 0, is_super INTEGER DEFAULT 0, is_broadcast INTEGER DEFAULT 0, is_exclusive INTEGER DEFAULT 0, is_public INTEGER DEFAULT 0, custom_type TEXT, member_count INTEGER, member_state TEXT, channel_name TEXT, last_message_ts INTEGER, synced_range_oldest INTEGER, synced_range_latest INTEGER, synced_range_prev_done INTEGER DEFAULT 0, serialized_data BLOB)")
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_message_table (channel_url TEXT, channel_type TEXT, message_id INTEGER, request_id INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER DEFAULT 0, sending_status TEXT DEFAULT 'none', custom_type TEXT, sender_user_id TEXT, message_type TEXT, notification_message_status TEXT DEFAULT 'NONE', parent_message_id INTEGER DEFAULT 0, is_reply_to_channel INTEGER DEFAULT 0, poll_id INTEGER DEFAULT 0, serialized_data BLOB, auto_resend_registered INTEGER DEFAULT 0, PRIMARY KEY (channel_url, message_id, request_id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_user_table (user_id TEXT PRIMARY KEY, user_nickname TEXT, user_plain_profile_url TEXT, user_require_auth BOOLEAN DEFAULT FALSE, user_hash INTEGER, user_updated_at INTEGER DEFAULT 0, serialized_data BLOB)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Logger.it(PredefinedTag.DB, ">> SendbirdDataBaseHelper::onUpgrade oldVersion=$oldVersion, newVersion=$newVersion")

        handler.onUpgrade(oldVersion, newVersion)

        // Each threshold also matches every older version, so a database at 4005 runs the 4006,
        // 4007 and 4008 steps in that order.
        if (oldVersion < 4005) {
            clearAndRecreateDataBase(db)
            createUserTable(db)
            resetAllMessageChunk(db)
            // Returning here skips the later blocks: the recreated message table already has
            // notification_message_status, and a second ALTER TABLE ADD for it would raise an
            // error.
            return
        }
        if (oldVersion < 4006) {
            addMessageStatus(db)
            deleteAllFeedNotifications(db)
        }
        if (oldVersion < 4007) {
            // IF NOT EXISTS makes this a no-op when the user table is already present.
            createUserTable(db)
            resetAllMessageChunk(db)
        }
        if (oldVersion < 4008) {
            updateEmptyChannelLastMessageTs(db)
        }
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)

        Logger.it(PredefinedTag.DB, ">> SendbirdDataBaseHelper::onConfigure()")
        // Called after super.onConfigure on each connection, so write-ahead logging is disabled
        // before any create, upgrade or open work.
        db.disableWriteAheadLogging()
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)

        Logger.it(PredefinedTag.DB, ">> SendbirdDataBaseHelper::onOpen()")
        // Runs after onCreate or onUpgrade completes, on every open.
        handler.onOpened()
    }

    /**
     * Only the channel and message tables are dropped; the user table survives and is created by a
     * separate call in onUpgrade.
     */
    private fun clearAndRecreateDataBase(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS sendbird_channel_table")
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_channel_table (channel_url TEXT PRIMARY KEY, created_at INTEGER, channel_type TEXT, has_last_message INTEGER DEFAULT 0, is_frozen INTEGER DEFAULT 0, is_super INTEGER DEFAULT 0, is_broadcast INTEGER DEFAULT 0, is_exclusive INTEGER DEFAULT 0, is_public INTEGER DEFAULT 0, custom_type TEXT, member_count INTEGER, member_state TEXT, channel_name TEXT, last_message_ts INTEGER, synced_range_oldest INTEGER, synced_range_latest INTEGER, synced_range_prev_done INTEGER DEFAULT 0, serialized_data BLOB)")
        db.execSQL("DROP TABLE IF EXISTS sendbird_message_table;")
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_message_table (channel_url TEXT, channel_type TEXT, message_id INTEGER, request_id INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER DEFAULT 0, sending_status TEXT DEFAULT 'none', custom_type TEXT, sender_user_id TEXT, message_type TEXT, notification_message_status TEXT DEFAULT 'NONE', parent_message_id INTEGER DEFAULT 0, is_reply_to_channel INTEGER DEFAULT 0, poll_id INTEGER DEFAULT 0, serialized_data BLOB, auto_resend_registered INTEGER DEFAULT 0, PRIMARY KEY (channel_url, message_id, request_id))")

        // Removes the channel sync data from preferences so it matches the now-empty channel
        // table.
        LocalCachePrefs.removeChannelSyncData()
    }

    private fun addMessageStatus(db: SQLiteDatabase) {
        db.execSQL(
            StringBuilder()
                .append("ALTER TABLE ")
                .append("sendbird_message_table")
                .append(" ADD notification_message_status TEXT DEFAULT 'NONE'")
                .toString()
        )
    }

    private fun deleteAllFeedNotifications(db: SQLiteDatabase) {
        // Deletes every message row whose channel_type matches the FEED value; the value sits
        // directly in the WHERE text, so no arguments are bound.
        db.delete(
            "sendbird_message_table",
            "channel_type = '${ChannelType.FEED.value}'",
            null
        )
    }

    private fun createUserTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_user_table (user_id TEXT PRIMARY KEY, user_nickname TEXT, user_plain_profile_url TEXT, user_require_auth BOOLEAN DEFAULT FALSE, user_hash INTEGER, user_updated_at INTEGER DEFAULT 0, serialized_data BLOB)")
    }

    private fun resetAllMessageChunk(db: SQLiteDatabase) {
        // Applies to all channel rows, setting both synced range columns to NULL and
        // synced_range_prev_done to 0.
        db.execSQL("UPDATE sendbird_channel_table SET synced_range_oldest = NULL, synced_range_latest = NULL, synced_range_prev_done = 0")
    }

    private fun updateEmptyChannelLastMessageTs(db: SQLiteDatabase) {
        // Integer division by 1000 truncates, so created_at 9999 gives 9; only rows with
        // has_last_message = 0 change.
        db.execSQL("UPDATE sendbird_channel_table SET last_message_ts = created_at / 1000 WHERE has_last_message = 0")
    }
}
