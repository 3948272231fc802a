package com.sendbird.android.internal.caching

/**
 * Where a channel list page resumes: past [rowId]'s row, keyed on a timestamp or a channel name
 * depending on the query order.
 */
internal sealed class ChannelLoadFrom {
    /**
     * Breaks ties between equal timestamps or names, matching the rowid ASC of getOrderBy.
     */
    abstract val rowId: Long?

    data class Timestamp(override val rowId: Long?, val ts: Long) : ChannelLoadFrom()

    data class ChannelName(override val rowId: Long?, val name: String) : ChannelLoadFrom()
}
