/*
 * Creates and migrates the local SQLite cache of channels, messages and users on top of Android's
 * SQLiteOpenHelper. The database name and version come from the DBInitHandler, which is notified
 * on create, upgrade and open. The framework calls onConfigure first, then onCreate for a new file
 * or onUpgrade for an older version, and onOpen last. Migrations are version-gated blocks, and
 * each private helper runs one schema or data statement.
 */
package com.sendbird.android.internal.caching

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.sendbird.android.auth.pref.LocalCachePrefs
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.internal.handler.DBInitHandler
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.log.PredefinedTag

/**
 * Passing applicationContext keeps the helper from holding the caller's context; the null argument
 * selects the default cursor factory.
 */
internal open class PlainDatabaseHelper(
    context: Context,
    val handler: DBInitHandler,
) : SQLiteOpenHelper(context.applicationContext, handler.dbName, null, handler.dbVersion) {
    override fun onCreate(db: SQLiteDatabase) {
        Logger.it(PredefinedTag.DB, ">> SendbirdDataBaseHelper::onCreate()")

        // The handler hook runs before any table exists.
        handler.onCreate()

        // These statements must match those in clearAndRecreateDataBase and createUserTable;
        // otherwise a fresh database and an upgraded one end with different schemas.
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_channel_table (channel_url TEXT PRIMARY KEY, created_at INTEGER, channel_type TEXT, has_last_message INTEGER DEFAULT 0, is_frozen INTEGER DEFAULT 0, is_super INTEGER DEFAULT 0, is_broadcast INTEGER DEFAULT 0, is_exclusive INTEGER DEFAULT 0, is_public INTEGER DEFAULT 0, custom_type TEXT, member_count INTEGER, member_state TEXT, channel_name TEXT, last_message_ts INTEGER, synced_range_oldest INTEGER, synced_range_latest INTEGER, synced_range_prev_done INTEGER DEFAULT 0, serialized_data BLOB)")
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_message_table (channel_url TEXT, channel_type TEXT, message_id INTEGER, request_id INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER DEFAULT 0, sending_status TEXT DEFAULT 'none', custom_type TEXT, sender_user_id TEXT, message_type TEXT, notification_message_status TEXT DEFAULT 'NONE', parent_message_id INTEGER DEFAULT 0, is_reply_to_channel INTEGER DEFAULT 0, poll_id INTEGER DEFAULT 0, serialized_data BLOB, auto_resend_registered INTEGER DEFAULT 0, PRIMARY KEY (channel_url, message_id, request_id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_user_table (user_id TEXT PRIMARY KEY, user_nickname TEXT, user_plain_profile_url TEXT, user_require_auth BOOLEAN DEFAULT FALSE, user_hash INTEGER, user_updated_at INTEGER DEFAULT 0, serialized_data BLOB)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Logger.it(PredefinedTag.DB, ">> SendbirdDataBaseHelper::onUpgrade oldVersion=$oldVersion, newVersion=$newVersion")

        handler.onUpgrade(oldVersion, newVersion)

        // The blocks add up: a database at 4006 runs the 4007 step and then the 4008 step, and one
        // at 4007 runs only the 4008 step.
        if (oldVersion < 4005) {
            clearAndRecreateDataBase(db)
            createUserTable(db)
            resetAllMessageChunk(db)
            // The return skips the later steps, which the rebuilt tables already cover;
            // addMessageStatus would also fail, because SQLite rejects adding a column that
            // already exists.
            return
        }
        if (oldVersion < 4006) {
            addMessageStatus(db)
            deleteAllFeedNotifications(db)
        }
        if (oldVersion < 4007) {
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
        // Runs on every connection configuration, before onCreate, onUpgrade and onOpen, so
        // write-ahead logging is off during migrations too.
        db.disableWriteAheadLogging()
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)

        Logger.it(PredefinedTag.DB, ">> SendbirdDataBaseHelper::onOpen()")
        // Runs on every open, after any create or upgrade has finished.
        handler.onOpened()
    }

    /**
     * Drops and recreates only the channel and message tables; the user table is untouched, and
     * onUpgrade creates it separately.
     */
    private fun clearAndRecreateDataBase(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS sendbird_channel_table")
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_channel_table (channel_url TEXT PRIMARY KEY, created_at INTEGER, channel_type TEXT, has_last_message INTEGER DEFAULT 0, is_frozen INTEGER DEFAULT 0, is_super INTEGER DEFAULT 0, is_broadcast INTEGER DEFAULT 0, is_exclusive INTEGER DEFAULT 0, is_public INTEGER DEFAULT 0, custom_type TEXT, member_count INTEGER, member_state TEXT, channel_name TEXT, last_message_ts INTEGER, synced_range_oldest INTEGER, synced_range_latest INTEGER, synced_range_prev_done INTEGER DEFAULT 0, serialized_data BLOB)")
        db.execSQL("DROP TABLE IF EXISTS sendbird_message_table;")
        db.execSQL("CREATE TABLE IF NOT EXISTS sendbird_message_table (channel_url TEXT, channel_type TEXT, message_id INTEGER, request_id INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER DEFAULT 0, sending_status TEXT DEFAULT 'none', custom_type TEXT, sender_user_id TEXT, message_type TEXT, notification_message_status TEXT DEFAULT 'NONE', parent_message_id INTEGER DEFAULT 0, is_reply_to_channel INTEGER DEFAULT 0, poll_id INTEGER DEFAULT 0, serialized_data BLOB, auto_resend_registered INTEGER DEFAULT 0, PRIMARY KEY (channel_url, message_id, request_id))")

        // Clears the stored channel sync data so the preferences do not describe rows that were
        // just dropped.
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

    /**
     * Removes every message row whose channel_type equals the FEED value, which is inlined into
     * the WHERE clause, so whereArgs is null.
     */
    private fun deleteAllFeedNotifications(db: SQLiteDatabase) {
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
        // Has no WHERE clause, so every channel loses its synced range and its prev-done flag goes
        // back to 0.
        db.execSQL("UPDATE sendbird_channel_table SET synced_range_oldest = NULL, synced_range_latest = NULL, synced_range_prev_done = 0")
    }

    private fun updateEmptyChannelLastMessageTs(db: SQLiteDatabase) {
        // Integer division by 1000 truncates, so created_at 12345 gives last_message_ts 12; rows
        // with has_last_message other than 0 keep their value.
        db.execSQL("UPDATE sendbird_channel_table SET last_message_ts = created_at / 1000 WHERE has_last_message = 0")
    }
}
