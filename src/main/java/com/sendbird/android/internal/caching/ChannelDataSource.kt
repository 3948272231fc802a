package com.sendbird.android.internal.caching

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.internal.caching.db.BaseChannelDao
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.message.BaseMessage
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of channels in memory and in the database, with their messages.
 */
internal interface ChannelDataSource {
    /**
     * The channel from memory, else from the database unless [memoryOnly].
     */
    fun getChannelFromCache(channelUrl: String, memoryOnly: Boolean): BaseChannel?

    /**
     * Removes the channels, and their messages, from memory and the database.
     */
    fun deleteChannels(channelUrls: List<String>)

    /**
     * Writes the channels to the stores [mode] names; returns them.
     */
    fun upsertChannels(channels: List<BaseChannel>, mode: DataSourceUpsertMode): List<BaseChannel>

    /**
     * Stores [messages] of [channel]; true when they were written.
     */
    fun upsertMessagesAndNotify(channel: BaseChannel, messages: List<BaseMessage>): Boolean
}

internal class ChannelCacheManager(override val context: SendbirdContext, override val db: DB) :
    BaseDataSource<BaseChannelDao>(context, db), ChannelDataSource {
    override val dao: BaseChannelDao
        get() = db.channelDao

    /**
     * A ConcurrentHashMap, so memory reads and writes need no lock; dbLock guards only database
     * jobs.
     */
    private val channels: MutableMap<String, BaseChannel> = ConcurrentHashMap()

    override fun getChannelFromCache(channelUrl: String, memoryOnly: Boolean): BaseChannel? =
        channels[channelUrl] ?: if (memoryOnly) null else addDBJob(null) { dao -> dao.get(channelUrl) }

    override fun deleteChannels(channelUrls: List<String>) {
        // Avoids running a database job for nothing.
        if (channelUrls.isEmpty()) return
        channelUrls.forEach { channels.remove(it) }
        // The message rows go in the same locked job, right after the channel rows.
        addDBJob(0) { dao -> dao.deleteAll(channelUrls).also { db.messageDao.deleteAll(channelUrls, null) } }
    }

    override fun upsertChannels(channels: List<BaseChannel>, mode: DataSourceUpsertMode): List<BaseChannel> {
        if (mode != DataSourceUpsertMode.DB) channels.forEach { this.channels[it.url] = it }
        // DB mode only refreshes channels already in memory, since replace skips absent keys;
        // writing to the database never adds to memory.
        if (mode == DataSourceUpsertMode.DB) channels.forEach { this.channels.replace(it.url, it) }
        // A database failure is logged and swallowed by addDBJob; the channels are returned either
        // way.
        if (mode != DataSourceUpsertMode.MEMORY) addDBJob(false) { dao -> dao.upsertAll(channels) }
        return channels
    }

    override fun upsertMessagesAndNotify(channel: BaseChannel, messages: List<BaseMessage>): Boolean =
        addDBJob(false) { db.messageDao.upsertAll(channel.url, messages) }
}
