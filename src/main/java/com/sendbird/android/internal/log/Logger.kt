package com.sendbird.android.internal.log

import com.sendbird.android.auth.log.Logger as AuthLogger
import com.sendbird.android.auth.log.PredefinedTag as AuthPredefinedTag

/**
 * Tags of the cache's log lines, each written under the auth logger's tag it names.
 */
internal enum class PredefinedTag(val authTag: AuthPredefinedTag) {
    DB(AuthPredefinedTag.DB),
}

/**
 * Logger of the internal packages; it writes through com.sendbird.android.auth.log.Logger, so its
 * one level setting applies here too.
 */
internal object Logger {
    /**
     * Goes to AuthLogger.internalLog, not to a method of the same name.
     */
    fun it(tag: PredefinedTag, msg: String) = AuthLogger.internalLog(tag.authTag, msg)
    fun devt(tag: PredefinedTag, msg: String) = AuthLogger.devt(tag.authTag, msg)
    /**
     * dev and d take no tag, unlike it and devt.
     */
    fun dev(msg: String) = AuthLogger.dev(msg)
    fun d(msg: String) = AuthLogger.d(msg)
}
