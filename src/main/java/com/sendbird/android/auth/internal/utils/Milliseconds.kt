/*
 * Wraps a count of milliseconds as a Time that compares only against other Milliseconds values.
 */
package com.sendbird.android.auth.internal.utils

import java.util.concurrent.TimeUnit

@JvmInline
internal value class Milliseconds(override val value: Long) : Time {
    override val timeUnit: TimeUnit
        get() = TimeUnit.MILLISECONDS

    operator fun compareTo(other: Milliseconds): Int = this.value.compareTo(other.value)
}
