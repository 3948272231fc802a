/*
 * Holds one shared Gson instance for JSON conversion.
 */
package com.sendbird.android.auth

import com.google.gson.Gson

internal object GsonHolder {
    val gson: Gson = Gson()
}
