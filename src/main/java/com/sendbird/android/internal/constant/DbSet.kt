package com.sendbird.android.internal.constant

/**
 * Column lists the DAOs read; rowid, the synced range and has_last_message let a channel row
 * restore its row id, message chunk and a reset last message.
 */
internal object DbSet {
    /**
     * Holds every column toEntity reads with getColumnIndexOrThrow; dropping one makes it throw,
     * and only rowid is optional.
     */
    val CHANNEL_COLUMNS_SERIALIZE = arrayOf(
        "rowid", "serialized_data", "synced_range_oldest", "synced_range_latest", "synced_range_prev_done", "has_last_message"
    )

    /**
     * Without the user JOIN only the message blob is read.
     */
    val MESSAGE_COLUMNS_SERIALIZE = arrayOf("serialized_data")

    /**
     * serialized_data is in both tables, so each is qualified; the user's is read as
     * user_serialized_data by updateSenderFromUserTable.
     */
    val MESSAGE_JOIN_USER_COLUMNS_SERIALIZE = arrayOf(
        "sendbird_message_table.serialized_data AS serialized_data",
        "sendbird_user_table.serialized_data AS user_serialized_data"
    )
}
