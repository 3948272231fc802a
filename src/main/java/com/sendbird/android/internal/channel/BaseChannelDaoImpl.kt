/*
 * Narrows a channel query by appending one WHERE condition for each filter set on a
 * GroupChannelListQuery to an android.database SQLiteQueryBuilder. Every condition begins with "
 * AND ", so the builder must already hold a first condition before this runs. Filters that are
 * null, empty or set to an unmatched enum value add nothing. The date-range check can throw after
 * earlier conditions have already been appended.
 */
package com.sendbird.android.internal.channel

import android.database.sqlite.SQLiteQueryBuilder
import com.sendbird.android.channel.SuperChannelFilter
import com.sendbird.android.channel.query.GroupChannelListQuery
import com.sendbird.android.channel.query.MyMemberStateFilter
import com.sendbird.android.channel.query.PublicChannelFilter
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.caching.db.ContentProvider
import com.sendbird.android.user.MemberState

@Throws(SendbirdException::class)
internal fun GroupChannelListQuery.applyTo(builder: SQLiteQueryBuilder) = builder.apply {
    // With includeEmpty false, only rows flagged as having a last message are kept.
    if (!includeEmpty) {
        appendWhere(" AND ")
        appendWhere("has_last_message = 1")
    }

    if (!includeFrozen) {
        appendWhere(" AND ")
        appendWhere("is_frozen = 0")
    }

    if (includeChatNotification) {
        // chat notification channels are not filtered locally
    }

    when (superChannelFilter) {
        SuperChannelFilter.SUPER_CHANNEL_ONLY -> {
            appendWhere(" AND ")
            appendWhere("is_super = 1")
        }

        SuperChannelFilter.BROADCAST_CHANNEL_ONLY -> {
            appendWhere(" AND ")
            appendWhere("is_broadcast = 1")
        }

        SuperChannelFilter.EXCLUSIVE_CHANNEL_ONLY -> {
            appendWhere(" AND ")
            appendWhere("is_exclusive = 1")
        }

        SuperChannelFilter.NONSUPER_CHANNEL_ONLY -> {
            appendWhere(" AND ")
            appendWhere("is_super = 0")
        }

        else -> Unit
    }

    when (publicChannelFilter) {
        PublicChannelFilter.PUBLIC -> {
            appendWhere(" AND ")
            appendWhere("is_public = 1")
        }

        PublicChannelFilter.PRIVATE -> {
            appendWhere(" AND ")
            appendWhere("is_public = 0")
        }

        else -> Unit
    }

    // The isNotEmpty check skips both null and an empty list, so an empty URL list means no URL
    // filter rather than matching nothing.
    if (channelUrlsFilter?.isNotEmpty() == true) {
        appendWhere(" AND ")
        appendWhere("channel_url IN ${ContentProvider.toQueryString(channelUrlsFilter)}")
    }

    // GLOB makes this a case-sensitive prefix match. A filter of abc becomes custom_type GLOB
    // 'abc*', with the value quoted and escaped by appendWhereEscapeString.
    if (customTypeStartsWithFilter?.isNotEmpty() == true) {
        appendWhere(" AND ")
        appendWhere("custom_type GLOB ")
        appendWhereEscapeString("$customTypeStartsWithFilter*")
    }

    // Both bounds are inclusive. createdAfter 100 with createdBefore 100 throws code 400111, while
    // createdAfter 100 with createdBefore 101 keeps rows created at 100 or 101.
    if (createdAfter != null && createdBefore != null && createdBefore <= createdAfter) {
        throw SendbirdException(
            message = "Invalid value: created_before is less than or equal to created_after.",
            code = 400111
        )
    }

    createdBefore?.let {
        appendWhere(" AND ")
        appendWhere("created_at <= $it")
    }

    createdAfter?.let {
        appendWhere(" AND ")
        appendWhere("created_at >= $it")
    }

    if (customTypesFilter?.isNotEmpty() == true) {
        appendWhere(" AND ")
        appendWhere("custom_type IS NOT NULL AND custom_type IN ${ContentProvider.toQueryString(customTypesFilter)}")
    }

    // Unlike the list filters, an empty name still adds a clause, LIKE '%%', which matches any
    // non-null name.
    if (channelNameContainsFilter != null) {
        appendWhere(" AND ")
        appendWhere("channel_name LIKE ")
        appendWhereEscapeString("%$channelNameContainsFilter%")
    }

    when (myMemberStateFilter) {
        MyMemberStateFilter.JOINED -> {
            appendWhere(" AND ")
            appendWhere("member_state = ")
            appendWhereEscapeString(MemberState.JOINED.value)
        }

        // All three invited variants map to the same stored invited state, so the friend
        // distinction is not applied here.
        MyMemberStateFilter.INVITED,
        MyMemberStateFilter.INVITED_BY_FRIEND,
        MyMemberStateFilter.INVITED_BY_NON_FRIEND -> {
            appendWhere(" AND ")
            appendWhere("member_state = ")
            appendWhereEscapeString(MemberState.INVITED.value)
        }

        else -> Unit
    }
}
