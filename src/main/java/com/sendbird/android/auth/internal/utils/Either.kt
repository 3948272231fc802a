package com.sendbird.android.auth.internal.utils

/**
 * A value that is one of two types.
 */
internal sealed class Either<out L, out R> {
    data class Left<out L>(val value: L) : Either<L, Nothing>()
    data class Right<out R>(val value: R) : Either<Nothing, R>()

    /**
     * Null for Right, and also for a Left holding null.
     */
    val left: L?
        get() = (this as? Left)?.value
}
