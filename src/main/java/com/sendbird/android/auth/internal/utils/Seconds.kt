/*
 * Wraps a count of seconds as a Time; + adds raw values, and comparisons order by value, both only
 * against other Seconds.
 */
package com.sendbird.android.auth.internal.utils

import java.util.concurrent.TimeUnit

@JvmInline
internal value class Seconds(override val value: Long) : Time {
    override val timeUnit: TimeUnit
        get() = TimeUnit.SECONDS

    operator fun plus(other: Seconds): Seconds = Seconds(this.value + other.value)
    operator fun compareTo(other: Seconds): Int = this.value.compareTo(other.value)
}
