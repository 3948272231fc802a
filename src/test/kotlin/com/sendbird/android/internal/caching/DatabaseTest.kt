/*
 * Checks the schema work of the two database helpers: creating tables on a new file, and upgrading
 * files left at older versions up to 4008. Old files are built with the plain Android SQLite API
 * at a chosen version and then opened through SqlcipherDB, whose handler records the create,
 * upgrade and open callbacks in order. The results are read back through a second raw connection.
 * The last test slows down shared-preferences loading to show which runs first, the preferences
 * load or the upgrade.
 */
package com.sendbird.android.internal.caching

import android.content.Context
import android.content.ContextWrapper
import com.sendbird.android.auth.pref.LocalCachePrefs
import com.sendbird.android.internal.RecordingHandler
import com.sendbird.android.internal.context
import com.sendbird.android.internal.longs
import com.sendbird.android.internal.newDb
import com.sendbird.android.internal.rawDb
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.database.sqlite.SQLiteDatabase as AndroidDatabase

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * In LIKE the underscore matches any single character, so the pattern is looser than a literal
     * prefix; both fresh helpers are expected to give 3.
     */
    private val tables = "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name LIKE 'sendbird_%'"

    @Test
    fun bothHelpersCreateTheTablesAndTellTheHandler() {
        val handler = RecordingHandler()
        newDb(handler)
        assertEquals(listOf("create", "open"), handler.events)
        assertEquals(listOf(3L), rawDb(handler).longs(tables))

        val plain = RecordingHandler()
        // writableDatabase opens the plain helper, which triggers the same create and open
        // callbacks.
        val db = PlainDatabaseHelper(context, plain).writableDatabase
        assertEquals(listOf("create", "open"), plain.events)
        assertEquals(listOf(3L), db.longs(tables))
    }

    /**
     * A file at each old version: below 4005 the tables are rebuilt; from 4005 the later steps run
     * in turn (status column and feed purge, user table and chunk reset, seconds last_message_ts).
     */
    @Test
    fun upgradeRunsTheStepsAfterTheOldVersion() {
        // 4004 takes the rebuild path; 4005 to 4007 each start the stepwise upgrade at a different
        // step.
        for (old in 4004..4007) {
            val handler = RecordingHandler()
            // mkdirs is needed because the databases directory may not exist before the first
            // database is opened.
            val file = context.getDatabasePath(handler.dbName).apply { parentFile?.mkdirs() }
            AndroidDatabase.openOrCreateDatabase(file, null).apply {
                execSQL("CREATE TABLE sendbird_channel_table (channel_url TEXT PRIMARY KEY, created_at INTEGER, channel_type TEXT, has_last_message INTEGER DEFAULT 0, is_frozen INTEGER DEFAULT 0, is_super INTEGER DEFAULT 0, is_broadcast INTEGER DEFAULT 0, is_exclusive INTEGER DEFAULT 0, is_public INTEGER DEFAULT 0, custom_type TEXT, member_count INTEGER, member_state TEXT, channel_name TEXT, last_message_ts INTEGER, synced_range_oldest INTEGER, synced_range_latest INTEGER, synced_range_prev_done INTEGER DEFAULT 0, serialized_data BLOB)")
                // Only files from 4006 on already have the status column, so for 4005 the upgrade
                // has to add it.
                val status = if (old >= 4006) "notification_message_status TEXT DEFAULT 'NONE', " else ""
                execSQL("CREATE TABLE sendbird_message_table (channel_url TEXT, channel_type TEXT, message_id INTEGER, request_id INTEGER, created_at INTEGER NOT NULL, ${status}serialized_data BLOB, PRIMARY KEY (channel_url, message_id, request_id))")
                // Only a 4007 file already has the user table; older files need it created.
                if (old == 4007) execSQL("CREATE TABLE sendbird_user_table (user_id TEXT PRIMARY KEY)")
                // created_at 1700000000123 is in milliseconds and there is no last message, so the
                // upgrade is expected to fill last_message_ts with 1700000000 seconds. The synced
                // range 5 to 9 shows whether the chunk gets reset.
                execSQL("INSERT INTO sendbird_channel_table (channel_url, created_at, has_last_message, synced_range_oldest, synced_range_latest) VALUES ('c', 1700000000123, 0, 5, 9)")
                // One feed message and one group message, with ids 1 and 2, so the feed purge can
                // be observed.
                execSQL("INSERT INTO sendbird_message_table (channel_url, channel_type, message_id, request_id, created_at) VALUES ('f', 'feed', 1, 1, 1), ('c', 'group', 2, 2, 2)")
                // Setting version writes the file's user_version, which the helper compares with
                // its own version to decide on upgrade.
                version = old
                close()
            }

            newDb(handler)
            assertEquals(listOf("upgrade $old->4008", "open"), handler.events)
            val raw = rawDb(handler)
            assertEquals(listOf(1L), raw.longs("SELECT count(*) FROM sqlite_master WHERE name = 'sendbird_user_table'"))
            if (old == 4004) {
                assertEquals(listOf(0L), raw.longs("SELECT count(*) FROM sendbird_channel_table"))
                assertEquals(listOf(0L), raw.longs("SELECT count(*) FROM sendbird_message_table"))
                // A rebuild leaves both tables empty, so the checks after this do not apply to
                // 4004.
                continue
            }
            // Only the 4005 file loses the feed message id 1; from 4006 on the purge step has
            // already passed, so it survives.
            assertEquals("$old", if (old == 4005) listOf(2L) else listOf(1L, 2L), raw.longs("SELECT message_id FROM sendbird_message_table ORDER BY 1"))
            assertEquals(listOf(0L), raw.longs("SELECT count(*) FROM sendbird_message_table WHERE notification_message_status != 'NONE'"))
            assertEquals(listOf(1700000000L), raw.longs("SELECT last_message_ts FROM sendbird_channel_table"))
            // synced_range_oldest becomes null for 4005 and 4006 but stays 5 for 4007, so the
            // chunk reset belongs to the step that adds the user table.
            assertEquals(listOf(if (old == 4007) 5L else null), raw.longs("SELECT synced_range_oldest FROM sendbird_channel_table"))
        }
    }

    /**
     * On the first open in a process, with a slow prefs file, the prefs are loaded before the
     * helper runs, so a rebuild below 4005 clears their channel sync data.
     */
    @Test
    fun upgradeBelow4005ClearsChannelSyncPrefs() {
        // Reflection clears the private pref field so this test sees a first load, even if earlier
        // tests already loaded the preferences.
        LocalCachePrefs::class.java.getDeclaredField("pref").apply { isAccessible = true }.set(LocalCachePrefs, null)
        val prefs = context.getSharedPreferences(LocalCachePrefs.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
        // commit writes synchronously, so both keys are on disk before the database is opened.
        prefs.edit().putBoolean("KEY_CHANNEL_SYNC_COMPLETE", true).putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", "t").commit()
        val handler = RecordingHandler()
        val file = context.getDatabasePath(handler.dbName).apply { parentFile?.mkdirs() }
        // An empty file at version 4004 forces the rebuild path.
        AndroidDatabase.openOrCreateDatabase(file, null).apply { version = 4004; close() }
        val slowPrefs = object : ContextWrapper(context) {
            // Returning itself keeps preference loads on this wrapper instead of the real
            // application context, so they go through the slow override.
            override fun getApplicationContext() = this
            // Sleeps one second before loading and records prefs afterwards, so the event order
            // shows whether the helper waited for the preferences.
            override fun getSharedPreferences(name: String?, mode: Int) =
                Thread.sleep(1_000).let { super.getSharedPreferences(name, mode).also { handler.events += "prefs" } }
        }

        SqlcipherDB(slowPrefs, handler, "secret")
        assertEquals(listOf("prefs", "upgrade 4004->4008", "open"), handler.events)
        // The rebuild cleared both channel sync keys, which leaves the preference file empty.
        assertEquals(emptyMap<String, Any?>(), prefs.all)
    }
}
