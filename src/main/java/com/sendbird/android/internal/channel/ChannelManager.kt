package com.sendbird.android.internal.channel

import com.google.gson.JsonObject
import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.query.GroupChannelListQueryOrder
import com.sendbird.android.internal.caching.ChannelCacheManager
import com.sendbird.android.internal.caching.DB
import com.sendbird.android.internal.caching.DataSourceUpsertMode
import com.sendbird.android.internal.main.SendbirdContext

/**
 * Direction of a channel list order; [paginationOperator] compares a row with the page's last one
 * to keep the rows past it.
 */
internal enum class ChannelSortOrder(val paginationOperator: String) {
    /**
     * The row's column is compared with the last row's value, e.g. DESC after ts 500 keeps rows
     * with ts < 500.
     */
    ASC(">"),
    DESC("<"),
}

/**
 * Newest first for the time orders, A to Z for names.
 */
internal val GroupChannelListQueryOrder.channelSortOrder: ChannelSortOrder
    get() = if (this == GroupChannelListQueryOrder.CHANNEL_NAME_ALPHABETICAL) ChannelSortOrder.ASC else ChannelSortOrder.DESC

/**
 * Keeps the channels the SDK knows, through [channelCacheManager].
 */
internal class ChannelManager(val context: SendbirdContext, db: DB) {
    /**
     * Created here, so each ChannelManager holds its own memory cache over the given database.
     */
    val channelCacheManager = ChannelCacheManager(context, db)

    fun upsertChannel(channel: BaseChannel): BaseChannel =
        channelCacheManager.upsertChannels(listOf(channel), DataSourceUpsertMode.MEMORY_AND_DB).first()

    /**
     * Builds group channels from their JSON, skipping what is no channel, and stores them as [mode]
     * says; returns their URLs.
     */
    fun upsertChannelsFromJson(jsons: List<JsonObject>, mode: DataSourceUpsertMode): List<String> =
        channelCacheManager.upsertChannels(jsons.mapNotNull { BaseChannel.createInstance(it, ChannelType.GROUP) }, mode)
            .map { it.url }
}
