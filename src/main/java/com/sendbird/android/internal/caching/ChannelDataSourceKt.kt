/*
 * Chooses the cursor that a paged group channel load resumes from, based on the query's sort
 * order. Name order gets a ChannelName cursor; the other orders get a Timestamp cursor.
 */
package com.sendbird.android.internal.caching

import com.sendbird.android.auth.internal.utils.Milliseconds
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.channel.query.GroupChannelListQuery
import com.sendbird.android.channel.query.GroupChannelListQueryOrder

/**
 * The when is an expression over the enum, so adding a new order value breaks compilation until it
 * gets a branch here.
 */
internal fun GroupChannel.loadFrom(query: GroupChannelListQuery) = when (query.order) {
    GroupChannelListQueryOrder.LATEST_LAST_MESSAGE,
    GroupChannelListQueryOrder.METADATA_VALUE_ALPHABETICAL -> lastMessage?.run {
        ChannelLoadFrom.Timestamp(_dbRowId, createdAt)
    } ?: ChannelLoadFrom.Timestamp(_dbRowId, _createdAt.toSeconds().value)

    GroupChannelListQueryOrder.CHRONOLOGICAL -> ChannelLoadFrom.Timestamp(_dbRowId, createdAt)
    GroupChannelListQueryOrder.CHANNEL_NAME_ALPHABETICAL -> ChannelLoadFrom.ChannelName(_dbRowId, name)
}
