package com.sendbird.android.internal.main

/**
 * Settings the cache's data sources read; with [useLocalCache] off their database jobs are skipped.
 */
internal class SendbirdContext(
    @Volatile var useLocalCache: Boolean = true,
)
