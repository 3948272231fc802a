package com.sendbird.android.internal.caching

import android.content.ContentValues
import android.database.Cursor
import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.eitherGroupOrFeed
import com.sendbird.android.channel.query.GroupChannelListQueryOrder
import com.sendbird.android.internal.channel.channelSortOrder
import com.sendbird.android.internal.message.MessageChunk
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.user.User
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * How long (ms) a pending message registered for auto resend stays pending: 3 days.
 */
internal const val TIME_TO_KEEP_AUTO_RESEND: Long = 3 * 24 * 60 * 60 * 1000L

/**
 * Runs [block] in a transaction that is committed when it returns and rolled back when it throws.
 */
internal inline fun <T> SQLiteDatabase.cipherTransaction(block: () -> T): T {
    // Begun outside the try, so endTransaction is never called when beginning fails.
    beginTransaction()
    try {
        // Marked successful only after block returns; a throw skips it, and endTransaction then
        // rolls back.
        return block().also { setTransactionSuccessful() }
    } finally {
        endTransaction()
    }
}

/**
 * The channel table column a query order sorts and pages on.
 */
internal fun GroupChannelListQueryOrder.getColumnName(): String = when (this) {
    GroupChannelListQueryOrder.CHRONOLOGICAL -> "created_at"
    GroupChannelListQueryOrder.LATEST_LAST_MESSAGE,
    GroupChannelListQueryOrder.METADATA_VALUE_ALPHABETICAL -> "last_message_ts"
    GroupChannelListQueryOrder.CHANNEL_NAME_ALPHABETICAL -> "channel_name"
}

/**
 * Sorts on the order's column, then on rowid ascending, the tie-break that keyset paging relies on.
 */
internal fun GroupChannelListQueryOrder.getOrderBy(): String = "${getColumnName()} ${channelSortOrder.name}, rowid ASC"

/**
 * The columns of a channel row. A channel without a last message gets last_message_ts in seconds
 * (created_at / 1000), as the 4008 upgrade step writes it.
 */
internal fun BaseChannel.toContentValues(): ContentValues = ContentValues().apply {
    put("channel_url", url)
    put("channel_type", channelType.value)
    put("created_at", createdAt)
    put("custom_type", customType)
    put("channel_name", name)
    put("is_frozen", isFrozen)
    eitherGroupOrFeed { groupChannel ->
        put("has_last_message", groupChannel.lastMessage != null)
        // A channel with no messages stores seconds against the milliseconds of a last message,
        // e.g. created_at 1,700,000,000,000 gives 1,700,000,000, so under a descending time order
        // it falls after channels that have messages.
        put("last_message_ts", groupChannel.lastMessage?.createdAt ?: groupChannel._createdAt.toSeconds().value)
        put("is_super", groupChannel.isSuper)
        put("is_broadcast", groupChannel.isBroadcast)
        put("is_exclusive", groupChannel.isExclusive)
        put("is_public", groupChannel.isPublic)
        put("member_state", groupChannel.myMemberState.value)
        put("member_count", groupChannel.members.size)
        val chunk = groupChannel.messageChunk
        // 0 marks no synced range; toEntity restores a chunk only when both ends are above 0.
        put("synced_range_oldest", chunk?.oldestTs ?: 0L)
        put("synced_range_latest", chunk?.latestTs ?: 0L)
        put("synced_range_prev_done", chunk?.prevSyncDone ?: false)
    }
    // Written for every channel type; toEntity rebuilds the channel from this blob and then
    // applies the chunk and has_last_message columns.
    put("serialized_data", serialize())
}

/**
 * The channel of a row read with DbSet.CHANNEL_COLUMNS_SERIALIZE, with its message chunk and row id;
 * a row with has_last_message 0 (as resetLastMessage leaves it) gives no last message.
 */
internal fun Cursor.toEntity(): BaseChannel? =
    BaseChannel.createInstanceFromSerializedData(getBlob(getColumnIndexOrThrow("serialized_data")))?.apply {
        val oldest = getLong(getColumnIndexOrThrow("synced_range_oldest"))
        val latest = getLong(getColumnIndexOrThrow("synced_range_latest"))
        val prevDone = getInt(getColumnIndexOrThrow("synced_range_prev_done")) == 1
        // Either end at 0 is read as no chunk, matching the 0 written for a missing one.
        eitherGroupOrFeed { it.messageChunk = if (oldest > 0L && latest > 0L) MessageChunk(oldest, latest, prevDone) else null }
        // Clears a last message that the blob may still hold.
        if (getInt(getColumnIndexOrThrow("has_last_message")) == 0) eitherGroupOrFeed { it.lastMessage = null }
        // rowid is optional: a query that does not select it leaves _dbRowId unchanged.
        getColumnIndex("rowid").takeIf { it >= 0 }?.let { _dbRowId = getLong(it) }
    }

/**
 * Gives the message's sender the profile of its row in the user table, when the JOIN found one.
 */
internal fun updateSenderFromUserTable(cursor: Cursor, message: BaseMessage) {
    val index = cursor.getColumnIndex("user_serialized_data")
    // The column is absent without the user JOIN and null when the JOIN matched no user; either
    // way the sender keeps its own data.
    if (index < 0 || cursor.isNull(index)) return
    // A blob that does not parse, or a message without a sender, changes nothing.
    User.buildFromSerializedData(cursor.getBlob(index))?.let { message._sender?.updateProperties(it) }
}
