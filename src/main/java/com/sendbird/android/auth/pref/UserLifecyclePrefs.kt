/*
 * Provides a user-level SharedPreferences file with no keys of its own, so all access goes through
 * the BasePrefs helpers.
 */
package com.sendbird.android.auth.pref

import android.content.Context
import android.content.SharedPreferences
import com.sendbird.android.auth.internal.utils.NamedExecutors
import com.sendbird.android.auth.internal.utils.submitOnce

internal object UserLifecyclePrefs : BasePrefs {
    override val PREFERENCE_FILE_NAME: String
        get() = "com.sendbird.sdk.messaging.user_lifecycle_preference"

    private var pref: SharedPreferences? = null

    @Synchronized
    override fun init(context: Context): Boolean {
        // Returns true both when the file is already loaded and when the load has only been
        // submitted, so true does not mean preferences is ready.
        if (pref != null) return true
        NamedExecutors.submitOnce("ulcp_init") {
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
}
