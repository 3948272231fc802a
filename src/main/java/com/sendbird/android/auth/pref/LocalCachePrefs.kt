/*
 * Stores local-cache settings, such as channel sync tokens and the changelog base timestamp, in
 * its own SharedPreferences file, which init loads the same way as the other preference objects.
 * clearAllLocalCachePrefs wipes the file but keeps one key, and removeChannelSyncData drops only
 * the channel sync keys.
 */
package com.sendbird.android.auth.pref

import android.content.Context
import android.content.SharedPreferences
import com.sendbird.android.auth.internal.utils.NamedExecutors
import com.sendbird.android.auth.internal.utils.submitOnce

internal object LocalCachePrefs : BasePrefs {
    override val PREFERENCE_FILE_NAME: String
        get() = "com.sendbird.sdk.messaging.local_cache_preference"

    private var pref: SharedPreferences? = null

    @Synchronized
    override fun init(context: Context): Boolean {
        if (pref != null) return true
        NamedExecutors.submitOnce("lcp_init") {
            synchronized(this) {
                pref =
                    context.applicationContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
            }
        }
        return true
    }

    @get:Synchronized
    override val preferences: SharedPreferences?
        get() = pref

    fun clearAllLocalCachePrefs() {
        // This is read before clearAll so that the value survives the wipe. If the key was absent,
        // nothing is written back afterwards.
        val lastChangelogTs = getLong("KEY_CHANGELOG_BASE_TS")
        clearAll()
        lastChangelogTs?.also {
            putLong("KEY_CHANGELOG_BASE_TS", it)
        }
    }

    /**
     * Deletes the sync tokens, completion markers and synced URL lists for the last-message,
     * chronological and alphabetical orders. Keys not named here, such as the changelog base
     * timestamp, stay.
     */
    fun removeChannelSyncData() {
        remove("KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_LASTMESSAGE_V2")
        remove("KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_CHRONOLOGICAL_V2")
        remove("KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_ALPHABETICAL_V2")
        remove("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_LASTMESSAGE")
        remove("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_CHRONOLOGICAL")
        remove("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_ALPHABETICAL")
        remove("KEY_CHANNEL_SYNC_COMPLETE")
        remove("KEY_FASTEST_COMPLETED_ORDER")
        remove("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN")
        remove("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS")
        remove("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        remove("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
        remove("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
    }
}
