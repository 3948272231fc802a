/*
 * Filters log lines and writes them through android.util.Log. Levels are compared by declaration
 * order, with INTERNAL lowest and NONE highest. A message is written when its level is at or above
 * the current level and that level is not NONE. The enum's priority only chooses the Android Log
 * priority, and the helper functions fix a level and a tag.
 */
package com.sendbird.android.auth.log

import android.util.Log

/**
 * Log levels, from the most detailed to none.
 */
internal enum class AuthInternalLogLevel(val priority: Int) {
    /**
     * INTERNAL, DEV and VERBOSE share the Log.VERBOSE priority and differ only in order, which is
     * what isEnabled compares.
     */
    INTERNAL(Log.VERBOSE),
    DEV(Log.VERBOSE),
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    NONE(Log.ASSERT),
}

internal enum class PredefinedTag(val tag: String) {
    DEFAULT("Sendbird"),
    CONNECTION("Sendbird-Connection"),
    DB("Sendbird-DB"),
}

/**
 * Writes through android.util.Log. One level setting, [level], decides what is written for both
 * this logger and com.sendbird.android.internal.log.Logger.
 */
internal object Logger {
    @Volatile
    var level: AuthInternalLogLevel = AuthInternalLogLevel.WARN

    /**
     * Enum order decides here: with level WARN, ERROR and WARN pass while DEBUG does not, and
     * level NONE blocks every message.
     */
    private fun isEnabled(messageLevel: AuthInternalLogLevel) = level != AuthInternalLogLevel.NONE && messageLevel >= level

    fun log(messageLevel: AuthInternalLogLevel, tag: PredefinedTag, message: String) {
        if (isEnabled(messageLevel)) Log.println(messageLevel.priority, tag.tag, message)
    }

    fun internalLog(tag: PredefinedTag, message: String) = log(AuthInternalLogLevel.INTERNAL, tag, message)
    fun dev(message: String) = log(AuthInternalLogLevel.DEV, PredefinedTag.DEFAULT, message)
    fun devt(tag: PredefinedTag, message: String) = log(AuthInternalLogLevel.DEV, tag, message)
    fun v(message: String) = log(AuthInternalLogLevel.VERBOSE, PredefinedTag.DEFAULT, message)
    fun d(message: String) = log(AuthInternalLogLevel.DEBUG, PredefinedTag.DEFAULT, message)
    /**
     * Writes the throwable's stack trace as one DEBUG line.
     */
    fun d(t: Throwable) = d(Log.getStackTraceString(t))
    fun dt(tag: PredefinedTag, message: String) = log(AuthInternalLogLevel.DEBUG, tag, message)
    fun e(message: String) = log(AuthInternalLogLevel.ERROR, PredefinedTag.DEFAULT, message)

    /**
     * Writes only the most detailed of the given messages whose level is enabled.
     */
    fun logOnlyMostDetailedLevel(tag: PredefinedTag, vararg messages: Pair<AuthInternalLogLevel, String>) {
        // Among the enabled messages, the lowest level wins. For example, with level DEBUG and
        // messages at VERBOSE, DEBUG and INFO, only the DEBUG one is written, since VERBOSE is
        // filtered out first.
        messages.filter { isEnabled(it.first) }.minByOrNull { it.first }?.let { log(it.first, tag, it.second) }
    }
}
