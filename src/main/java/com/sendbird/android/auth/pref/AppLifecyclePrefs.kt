/*
 * Keeps app-level settings in a private SharedPreferences file that init loads through
 * NamedExecutors, and the BasePrefs helpers read and write that file. Until the load has set pref,
 * every helper call does nothing or returns null.
 */
package com.sendbird.android.auth.pref

import android.content.Context
import android.content.SharedPreferences
import com.sendbird.android.auth.internal.utils.NamedExecutors
import com.sendbird.android.auth.internal.utils.submitOnce

internal object AppLifecyclePrefs : BasePrefs {
    override val PREFERENCE_FILE_NAME: String
        get() = "com.sendbird.sdk.messaging.app_lifecycle_preference"

    private var pref: SharedPreferences? = null

    @Synchronized
    override fun init(context: Context): Boolean {
        if (pref != null) return true
        NamedExecutors.submitOnce("alcp_init") {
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


    /**
     * Copies the app id and the SQLCipher flag over whatever is stored here. Keys missing from the
     * source are left as they are.
     */
    fun migrateFromLocalCachePrefs(localCachePrefs: BasePrefs) {
        localCachePrefs.getString("KEY_CURRENT_APPID")?.also {
            putString("KEY_CURRENT_APPID", it)
        }

        localCachePrefs.getBoolean("KEY_SQLCIPHER_ENABLED")?.also {
            putBoolean("KEY_SQLCIPHER_ENABLED", it)
        }

        // an already stored API host is not overwritten
        localCachePrefs.getString("KEY_CURRENT_API_HOST")?.also {
            if (getString("KEY_CURRENT_API_HOST") != null) {
                // This returns from the whole method, not just the lambda, so any step added after
                // this block would be skipped.
                return
            }
            putString("KEY_CURRENT_API_HOST", it)
        }
    }

    /**
     * The API host is left in place, so a later migration will not overwrite it.
     */
    fun clearLocalCachedPrefs() {
        remove("KEY_CURRENT_APPID")
        remove("KEY_SQLCIPHER_ENABLED")
    }
}
