/*
 * Declares the DAO contract for stored channels, covering fetching, counting, existence checks,
 * URL and query-based loading, upserts, deletes and resetting last messages. It extends BaseDao.
 */
package com.sendbird.android.internal.caching.db

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.channel.query.GroupChannelListQuery
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.caching.ChannelLoadFrom

internal interface BaseChannelDao : BaseDao {
    fun fetchAll(): List<BaseChannel>

    /**
     * Takes a map from String keys to Long offsets.
     */
    fun resetLastMessage(messagePurgeOffset: Map<String, Long>)

    fun count(): Int

    fun delete(channelUrl: String): Int

    fun deleteAll(channelUrls: List<String>): Int

    fun hasChannel(channelUrl: String): Boolean

    fun loadChannelUrls(customTypes: List<String>): List<Pair<String, String>>

    /**
     * May throw SendbirdException, and loadFrom defaults to null, so callers may omit it.
     */
    @Throws(SendbirdException::class)
    fun loadChannels(query: GroupChannelListQuery, loadFrom: ChannelLoadFrom? = null): List<GroupChannel>

    fun get(channelUrl: String): BaseChannel?

    fun upsert(channel: BaseChannel): Long

    fun upsertAll(channels: Collection<BaseChannel>): Boolean
}
