/*
 * Builds a channel change-log result from a JSON response and applies it to the channel stores
 * while parsing. Updated channel JSON is first stamped with the response's "ts" and then upserted
 * through ChannelManager. The stored channels are read back from the cache, and deleted URLs are
 * removed through channelCacheManager. Parsing has these side effects, so each newInstance call
 * writes to the stores even if its result is dropped.
 */
package com.sendbird.android.internal.caching.sync

import com.google.gson.JsonObject
import com.sendbird.android.auth.internal.utils.getAsJsonObjectList
import com.sendbird.android.auth.internal.utils.getAsStringList
import com.sendbird.android.auth.internal.utils.getBooleanOrDefault
import com.sendbird.android.auth.internal.utils.getLongOrNull
import com.sendbird.android.auth.internal.utils.getStringOrNull
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.caching.DataSourceUpsertMode
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.log.Logger

internal data class ChannelChangeLogsResult(
    val updatedChannels: List<GroupChannel>,
    val updatedChannelUrls: List<String>,
    val deletedChannelUrls: List<String>,
    val hasMore: Boolean,
    val token: String?
) {
    companion object {
        @Throws(SendbirdException::class)
        fun newInstance(channelManager: ChannelManager, jsonObject: JsonObject, keepChannelsInMemory: Boolean): ChannelChangeLogsResult {
            Logger.dev("ChannelChangeLogsResult::newInstance(keepInMem=$keepChannelsInMemory): $jsonObject")

            val ts = jsonObject.getLongOrNull("ts")
            // update changed channels
            val groupChannelJsonList = jsonObject.getAsJsonObjectList("updated", emptyList())
            // Copies the top-level timestamp onto every updated channel object before the upsert;
            // when "ts" is absent, the objects are upserted unchanged.
            ts?.let { ts ->
                groupChannelJsonList.forEach { it.addProperty("ts", ts) }
            }
            val updatedChannelUrls = channelManager.upsertChannelsFromJson(groupChannelJsonList, if (keepChannelsInMemory) DataSourceUpsertMode.MEMORY_AND_DB else DataSourceUpsertMode.DB)
            // URLs whose channel cannot be found in the cache are dropped, as are non-group
            // channels, so updatedChannels may be shorter than updatedChannelUrls.
            val updatedChannels = updatedChannelUrls
                .mapNotNull {
                channelManager.channelCacheManager.getChannelFromCache(it, false)
            }.filterIsInstance<GroupChannel>()

            // delete channels
            val deletedChannelUrls = jsonObject.getAsStringList("deleted", emptyList())
            channelManager.channelCacheManager.deleteChannels(deletedChannelUrls)

            // A missing "has_more" counts as false, and a missing "next" yields a null token.
            val hasMore = jsonObject.getBooleanOrDefault("has_more", false)
            val token = jsonObject.getStringOrNull("next")

            return ChannelChangeLogsResult(
                updatedChannels,
                updatedChannelUrls,
                deletedChannelUrls,
                hasMore,
                token
            )
        }
    }
}
