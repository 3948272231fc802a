package com.sendbird.android.internal.message

/**
 * The range of a channel's messages known to be in the cache, from [oldestTs] to [latestTs];
 * [prevSyncDone] tells that nothing older is left to fetch.
 */
internal data class MessageChunk(
    val oldestTs: Long,
    val latestTs: Long,
    val prevSyncDone: Boolean
)
