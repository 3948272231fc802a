/*
 * Pairs a raw count with its TimeUnit; conversions truncate, e.g. 1999 ms toSeconds gives
 * Seconds(1).
 */
package com.sendbird.android.auth.internal.utils

import java.util.concurrent.TimeUnit

internal sealed interface Time {
    val value: Long
    val timeUnit: TimeUnit

    fun toMillis(): Milliseconds = Milliseconds(timeUnit.toMillis(value))

    fun toSeconds(): Seconds = Seconds(timeUnit.toSeconds(value))
}
