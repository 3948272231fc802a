/*
 * Holds the options of a group channel list and turns them into JSON bytes and back with the
 * shared Gson. Bytes that don't parse give null instead of throwing. The enums name the choices
 * for order, member state and public state.
 */
package com.sendbird.android.channel.query

import com.sendbird.android.auth.GsonHolder.gson
import com.sendbird.android.channel.SuperChannelFilter

enum class GroupChannelListQueryOrder {
    CHRONOLOGICAL,
    LATEST_LAST_MESSAGE,
    METADATA_VALUE_ALPHABETICAL,
    CHANNEL_NAME_ALPHABETICAL,
}

enum class MyMemberStateFilter {
    ALL,
    JOINED,
    INVITED,
    INVITED_BY_FRIEND,
    INVITED_BY_NON_FRIEND,
}

enum class PublicChannelFilter {
    ALL,
    PUBLIC,
    PRIVATE,
}

/**
 * Filters and order of a group channel list; [createdAfter] and [createdBefore] are inclusive
 * bounds in ms.
 */
data class GroupChannelListQuery(
    val includeEmpty: Boolean = false,
    val includeFrozen: Boolean = true,
    val includeChatNotification: Boolean = false,
    val superChannelFilter: SuperChannelFilter = SuperChannelFilter.ALL,
    val publicChannelFilter: PublicChannelFilter = PublicChannelFilter.ALL,
    val channelUrlsFilter: List<String>? = null,
    val customTypeStartsWithFilter: String? = null,
    val createdAfter: Long? = null,
    val createdBefore: Long? = null,
    val customTypesFilter: List<String>? = null,
    val channelNameContainsFilter: String? = null,
    val myMemberStateFilter: MyMemberStateFilter = MyMemberStateFilter.ALL,
    val order: GroupChannelListQueryOrder = GroupChannelListQueryOrder.LATEST_LAST_MESSAGE,
    val limit: Int = 20,
) {
    /**
     * Gson writes every field and writes enums by their constant names, so renaming a constant
     * stops older bytes from reading back as that constant.
     */
    internal fun serialize(): ByteArray = gson.toJson(this).toByteArray()

    companion object {
        // runCatching catches any failure while decoding or parsing, such as bytes that aren't
        // this query's JSON, and yields null.
        internal fun buildFromSerializedData(data: ByteArray): GroupChannelListQuery? =
            runCatching { gson.fromJson(String(data), GroupChannelListQuery::class.java) }.getOrNull()
    }
}
