/*
 * Defines a key-value store over one SharedPreferences instance, which each implementing object
 * supplies, with typed put, get, remove and clear helpers. Every helper treats a null preferences
 * as an empty store: writes are dropped and reads return null.
 */
package com.sendbird.android.auth.pref

import android.content.Context
import android.content.SharedPreferences

internal interface BasePrefs {
    val PREFERENCE_FILE_NAME: String
    val preferences: SharedPreferences?
    fun init(context: Context): Boolean

    fun putBoolean(key: String, value: Boolean) {
        logIfRunningInMain()
        // apply updates memory at once and writes to disk in the background, so this call reports
        // no failure.
        preferences?.edit()?.putBoolean(key, value)?.apply()
    }

    fun putInt(key: String, value: Int) {
        logIfRunningInMain()
        preferences?.edit()?.putInt(key, value)?.apply()
    }

    fun putLong(key: String, value: Long) {
        logIfRunningInMain()
        preferences?.edit()?.putLong(key, value)?.apply()
    }

    fun putString(key: String, value: String) {
        logIfRunningInMain()
        preferences?.edit()?.putString(key, value)?.apply()
    }

    fun getBoolean(key: String): Boolean? {
        logIfRunningInMain()
        // contains is checked first so that a missing key yields null instead of the fallback
        // false. This lets callers tell an absent key from a stored false.
        return preferences?.let { pref ->
            if (pref.contains(key)) pref.getBoolean(key, false) else null
        }
    }

    fun getInt(key: String): Int? {
        logIfRunningInMain()
        return preferences?.let { pref ->
            if (pref.contains(key)) pref.getInt(key, 0) else null
        }
    }

    fun getLong(key: String): Long? {
        logIfRunningInMain()
        return preferences?.let { pref ->
            if (pref.contains(key)) pref.getLong(key, 0L) else null
        }
    }

    fun getString(key: String): String? {
        logIfRunningInMain()
        return preferences?.let { pref ->
            if (pref.contains(key)) pref.getString(key, "") else null
        }
    }

    fun remove(key: String) {
        logIfRunningInMain()
        preferences?.let {
            // Skips opening an editor when the key is absent.
            if (it.contains(key)) {
                it.edit().remove(key).apply()
            }
        }
    }

    fun clearAll() {
        logIfRunningInMain()
        preferences?.edit()?.clear()?.apply()
    }

    private fun logIfRunningInMain() {
    }
}
