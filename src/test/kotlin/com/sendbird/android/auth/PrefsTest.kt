/*
 * Tests the three prefs objects on the Robolectric application. Before each test, each one is
 * initialized, awaited until its preferences exist, and cleared, so no values carry over between
 * tests. The tests cover migration between prefs, partial and full clearing, and missing keys,
 * which read as null while stored defaults are kept.
 */
package com.sendbird.android.auth

import com.sendbird.android.auth.pref.AppLifecyclePrefs
import com.sendbird.android.auth.pref.LocalCachePrefs
import com.sendbird.android.auth.pref.UserLifecyclePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = AppLifecyclePrefs
    private val cache = LocalCachePrefs
    private val user = UserLifecyclePrefs

    @Before
    fun initAndClear() = listOf(app, cache, user).forEach { prefs ->
        prefs.init(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + 5_000
        while (prefs.preferences == null && System.currentTimeMillis() < end) Thread.sleep(2)
        assertNotNull(prefs.preferences)
        prefs.clearAll()
    }

    @Test
    fun migrationCopiesPresentKeysKeepsAStoredHostAndClearKeepsTheHost() {
        cache.putString("KEY_CURRENT_APPID", "app-1")
        cache.putString("KEY_CURRENT_API_HOST", "host-1")
        app.migrateFromLocalCachePrefs(cache)
        assertEquals(listOf("app-1", null, "host-1"), appKeys())
        cache.putBoolean("KEY_SQLCIPHER_ENABLED", false)
        cache.putString("KEY_CURRENT_API_HOST", "host-2")
        app.migrateFromLocalCachePrefs(cache)
        assertEquals(listOf("app-1", false, "host-1"), appKeys())
        app.clearLocalCachedPrefs()
        assertEquals(listOf(null, null, "host-1"), appKeys())
    }

    private fun appKeys() = listOf(
        app.getString("KEY_CURRENT_APPID"), app.getBoolean("KEY_SQLCIPHER_ENABLED"), app.getString("KEY_CURRENT_API_HOST"),
    )

    @Test
    fun channelSyncDataGoesAndAFullClearKeepsTheChangelogBaseTs() {
        cache.putLong("KEY_CHANGELOG_BASE_TS", 42)
        cache.putBoolean("KEY_CHANNEL_SYNC_COMPLETE", true)
        cache.putString("KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_LASTMESSAGE_V2", "token")
        cache.putString("KEY_CURRENT_APPID", "app-1")
        cache.removeChannelSyncData()
        assertEquals(
            listOf(null, null, "app-1", 42L),
            listOf(
                cache.getBoolean("KEY_CHANNEL_SYNC_COMPLETE"), cache.getString("KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_LASTMESSAGE_V2"),
                cache.getString("KEY_CURRENT_APPID"), cache.getLong("KEY_CHANGELOG_BASE_TS"),
            ),
        )
        cache.clearAllLocalCachePrefs()
        assertEquals(listOf(null, 42L), listOf(cache.getString("KEY_CURRENT_APPID"), cache.getLong("KEY_CHANGELOG_BASE_TS")))
    }

    @Test
    fun userPrefsTellAMissingKeyFromAStoredDefault() {
        user.putInt("count", 0)
        user.putBoolean("flag", false)
        assertEquals(listOf(0, false, null), listOf(user.getInt("count"), user.getBoolean("flag"), user.getInt("missing")))
        user.remove("count")
        assertEquals(null, user.getInt("count"))
    }
}
