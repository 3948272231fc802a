/*
 * Stores group channels in a SQLCipher-backed table and reads them back by URL, all at once, or as
 * one filtered, ordered and paginated page for a GroupChannelListQuery. Writes use the writer
 * database and reads use the reader, with multi-step work wrapped in cipherTransaction blocks.
 * Rows pass through the cursorToEntity and toContentValues hooks in both directions. loadChannels
 * seeds the WHERE clause with the channel-type condition, adds a pagination clause, then hands the
 * builder to the applyTo extension at the end of the file. The last-message reset and the
 * custom-type lookup build raw SQL strings and double any single quotes in custom types.
 */
package com.sendbird.android.internal.channel

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.channel.OpenChannel
import com.sendbird.android.channel.SuperChannelFilter
import com.sendbird.android.channel.query.GroupChannelListQuery
import com.sendbird.android.channel.query.GroupChannelListQueryOrder
import com.sendbird.android.channel.query.MyMemberStateFilter
import com.sendbird.android.channel.query.PublicChannelFilter
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.caching.ChannelLoadFrom
import com.sendbird.android.internal.caching.cipherTransaction
import com.sendbird.android.internal.caching.getColumnName
import com.sendbird.android.internal.caching.getOrderBy
import com.sendbird.android.internal.caching.toContentValues
import com.sendbird.android.internal.caching.toEntity
import com.sendbird.android.internal.caching.db.BaseChannelDao
import com.sendbird.android.internal.caching.db.SqlcipherContentProvider
import com.sendbird.android.internal.constant.DbSet
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.log.PredefinedTag
import com.sendbird.android.user.MemberState
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteQueryBuilder

internal class SqlcipherBaseChannelDaoImpl(
    writer: SQLiteDatabase,
    reader: SQLiteDatabase,
) : SqlcipherContentProvider<BaseChannel>(writer, reader), BaseChannelDao {
    override val tableName: String = "sendbird_channel_table"
    /**
     * A null cursor from query counts as 0. use closes the cursor after its count is read.
     */
    override fun count(): Int {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::count()")

        return query(tableName)
            ?.use { it.count }
            ?: 0
    }

    override fun clear() {
        delete("sendbird_channel_table", null, null)
    }

    override fun get(channelUrl: String): BaseChannel? {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::get(), channelUrl=$channelUrl")

        // Only the first matching row is read. The result is null when no row matches, when the
        // cursor is null, or when cursorToEntity yields null.
        return query(
            tableName,
            DbSet.CHANNEL_COLUMNS_SERIALIZE,
            "channel_url = ?",
            selectionArgs = arrayOf(channelUrl),
            sortOrder = null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursorToEntity(cursor)
            } else {
                null
            }
        }
    }

    override fun upsert(channel: BaseChannel): Long {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::upsert() ${channel.url}")

        // Open channels are never written, and 0 is returned in place of a row id.
        if (channel is OpenChannel) {
            // skip open channel cache
            return 0
        }

        val contentValues = toContentValues(channel)

        return try {
            // A successful insert stores the new row id on the channel, so the update path below
            // can return it on later calls.
            insertOrThrow("sendbird_channel_table", contentValues).also { channelId ->
                channel._dbRowId = channelId
            }
        } catch (e: SQLException) {
            // If the insert throws SQLException, the row is rewritten by channel_url instead. The
            // exception is not rethrown, so upsertAll keeps going past it.
            update(
                "sendbird_channel_table",
                contentValues,
                "channel_url = ?",
                arrayOf(channel.url)
            )

            // The update's affected-row count is ignored. The result is the row id held on the
            // channel, or 0 if none was ever stored on it.
            channel._dbRowId ?: 0L
        }
    }

    override fun upsertAll(channels: Collection<BaseChannel>): Boolean {
        // An empty collection returns false without opening a transaction. Otherwise every channel
        // goes through upsert inside one cipherTransaction block, and the result is true,
        // including for open channels that upsert skips.
        if (channels.isEmpty()) return false

        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::upsertAll(). channels: ${channels.size}")

        return writer.cipherTransaction {
            channels.forEach { upsert(it) }
            true
        }
    }

    override fun deleteAll(channelUrls: List<String>): Int {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::deleteAll(), size=${channelUrls.size}")

        if (channelUrls.isEmpty()) return 0

        var deletedCount = 0
        return writer.cipherTransaction {
            // Each URL is removed through delete(channelUrl) and the counts are summed. For [a, b]
            // with only a cached, the result is 1.
            channelUrls.forEach { deletedCount += delete(it) }
            deletedCount
        }
    }

    override fun fetchAll(): List<BaseChannel> {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::fetchAll()")

        val channels = mutableListOf<BaseChannel>()
        return reader.cipherTransaction {
            query(
                "sendbird_channel_table",
                DbSet.CHANNEL_COLUMNS_SERIALIZE,
                null,
                null,
                null
            ).also { cursor ->
                if ((cursor?.count ?: 0) == 0) {
                    cursor?.close()
                    return@cipherTransaction emptyList()
                }
            }?.use { cursor ->
                if (!cursor.isAfterLast) {
                    cursor.moveToFirst()
                }
                while (!cursor.isAfterLast) {
                    cursorToEntity(cursor)?.let { entity ->
                        channels.add(entity)
                    }
                    cursor.moveToNext()
                }
            }

            channels
        }
    }

    @Throws(SendbirdException::class)
    override fun loadChannels(query: GroupChannelListQuery, base: ChannelLoadFrom?): List<GroupChannel> {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::loadChannels(${query.order}), count: ${query.limit}, base: $base")

        val channels = mutableListOf<GroupChannel>()
        return reader.cipherTransaction {
            // The channel_type condition is always the first WHERE term. This is what lets every
            // later clause, including those from applyTo, start with AND.
            val queryBuilder = SQLiteQueryBuilder().apply {
                tables = "sendbird_channel_table"
                appendWhere("channel_type = ")
                appendWhereEscapeString(ChannelType.GROUP.value)
            }
            val orderColumn = query.order.getColumnName()
            val paginationOperator = query.order.channelSortOrder.paginationOperator

            when (query.order) {
                GroupChannelListQueryOrder.CHRONOLOGICAL,
                GroupChannelListQueryOrder.LATEST_LAST_MESSAGE,
                GroupChannelListQueryOrder.METADATA_VALUE_ALPHABETICAL -> {
                    // A timestamp base becomes (col op ts OR (col = ts AND rowid > rowId)). With
                    // operator <, ts 500 and rowId 42, this keeps rows below 500 plus rows exactly
                    // at 500 whose rowid is above 42. Without a rowId, only the strict comparison
                    // remains.
                    if (base is ChannelLoadFrom.Timestamp) {
                        queryBuilder.appendWhere(" AND ")
                        queryBuilder.appendWhere("(")

                        queryBuilder.appendWhere("$orderColumn $paginationOperator ${base.ts}")
                        if (base.rowId != null) {
                            queryBuilder.appendWhere(" OR ")
                            queryBuilder.appendWhere("(")
                            queryBuilder.appendWhere("$orderColumn = ${base.ts}")
                            queryBuilder.appendWhere(" AND ")
                            queryBuilder.appendWhere("rowid > ${base.rowId}")
                            queryBuilder.appendWhere(")")
                        }

                        queryBuilder.appendWhere(")")
                    } else if (base is ChannelLoadFrom.ChannelName) {
                        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::wrong base value for ${query.order} = $base")
                        return@cipherTransaction emptyList()
                    }
                }
                GroupChannelListQueryOrder.CHANNEL_NAME_ALPHABETICAL -> {
                    // The reverse mismatch also yields an empty page. A null base under any listed
                    // ordering adds no pagination clause, so reading starts from the first row.
                    if (base is ChannelLoadFrom.Timestamp) {
                        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::wrong base value for ${query.order} = $base")
                        return@cipherTransaction emptyList()
                    } else if (base is ChannelLoadFrom.ChannelName) {
                        queryBuilder.appendWhere(" AND ")
                        queryBuilder.appendWhere("(")

                        queryBuilder.appendWhere("$orderColumn $paginationOperator ")
                        // The name is quoted and escaped by appendWhereEscapeString, while the
                        // numeric ts above is interpolated directly.
                        queryBuilder.appendWhereEscapeString(base.name)
                        if (base.rowId != null) {
                            queryBuilder.appendWhere(" OR ")
                            queryBuilder.appendWhere("(")
                            queryBuilder.appendWhere("$orderColumn = ")
                            queryBuilder.appendWhereEscapeString(base.name)
                            queryBuilder.appendWhere(" AND ")
                            queryBuilder.appendWhere("rowid > ${base.rowId}")
                            queryBuilder.appendWhere(")")
                        }

                        queryBuilder.appendWhere(")")
                    }
                }
            }

            // applyTo may throw SendbirdException for an invalid created range. The exception
            // propagates out of loadChannels through the transaction block.
            query.applyTo(queryBuilder)

            // Ordering comes from getOrderBy and the row cap from query.limit. Selection,
            // arguments, grouping and having are left null because all conditions live in the
            // builder's WHERE.
            queryBuilder.query(
                reader,
                DbSet.CHANNEL_COLUMNS_SERIALIZE,
                null,
                null,
                null,
                null,
                query.order.getOrderBy(),
                query.limit.toString(),
            )?.use { cursor ->
                Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::cursor count: ${cursor.count}")

                if (!cursor.isAfterLast) {
                    cursor.moveToFirst()
                }
                while (!cursor.isAfterLast) {
                    val entity = cursorToEntity(cursor)
                    // Rows that fail to convert or are not GroupChannel are skipped, so the list
                    // can be shorter than the cursor count.
                    if (entity is GroupChannel) {
                        channels.add(entity)
                    }
                    cursor.moveToNext()
                }
            }

            Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::loadChannels. list count: ${channels.count()}")

            channels
        }
    }

    override fun hasChannel(channelUrl: String): Boolean {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::hasChannel(), channelUrl=$channelUrl")
        // A null projection reads every column only to count matches. A null cursor is treated as
        // absent.
        return query(
            tableName, null,
            "channel_url = ?",
            selectionArgs = arrayOf(channelUrl),
            sortOrder = null
        )?.use { cursor ->
            cursor.count > 0
        } ?: false
    }

    override fun delete(channelUrl: String): Int {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::delete(), channelUrl=$channelUrl}")
        // This calls the provider's three-argument delete, not this method again. It returns the
        // number of rows removed, which is 0 when the URL is not cached.
        return delete(
            "sendbird_channel_table",
            "channel_url = ?",
            arrayOf(channelUrl)
        )
    }

    override fun resetLastMessage(messagePurgeOffset: Map<String, Long>) {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::resetLastMessage(), messagePurgeOffset=$messagePurgeOffset")

        // The query builder needs at least one key. With none, it would emit CASE with no WHEN and
        // an empty IN list.
        if (messagePurgeOffset.isEmpty()) return

        writer.cipherTransaction {
            writer.execSQL(createResetLastMessageQuery(messagePurgeOffset))
        }
    }

    override fun loadChannelUrls(customTypes: List<String>): List<Pair<String, String>> {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherBaseChannelDaoImpl::loadChannelUrls(), customTypes=$customTypes")

        if (customTypes.isEmpty()) return emptyList()

        return reader.cipherTransaction {
            val channelUrlList = mutableListOf<Pair<String, String>>()
            val query = createCustomTypesQuery(customTypes)
            // Each row yields channel_url paired with custom_type, read by position 0 and 1 in the
            // order the SELECT lists them.
            reader.rawQuery(query, null).use { cursor ->
                while (cursor.moveToNext()) {
                    channelUrlList.add(cursor.getString(0) to cursor.getString(1))
                }
            }

            channelUrlList
        }
    }

    private fun createCustomTypesQuery(customTypes: List<String>): String {
        // A global entry widens the lookup to every channel, so the WHERE clause is left out. [a,
        // global] reads all rows, while [a, o'k] produces WHERE custom_type IN ('a', 'o''k');.
        val shouldResetDefault: Boolean = customTypes.contains("global")
        val customTypesWithoutDefault = customTypes.toMutableList().apply {
            remove("global")
        }

        return buildString {
            append("SELECT channel_url, custom_type FROM sendbird_channel_table ")
            if (!shouldResetDefault && customTypesWithoutDefault.isNotEmpty()) {
                append("WHERE custom_type IN (")
                append(customTypesWithoutDefault.joinToString(", ") { "'${it.replace("'", "''")}'" })
                append(");")
            }
        }
    }

    /**
     * Creates a query to reset `has_last_message` and `last_message_ts` based on the given `messagePurgeOffset`.
     *
     * The query updates the `sendbird_channel_table` by clearing `has_last_message` when the last message time (`last_message_ts`)
     * is less than or equal to the specified offset. If the `global` key is present, it resets for all matching entries.
     *
     * @param messagePurgeOffset A map of custom types to their last message timestamp offsets.
     * @return The SQL query string for resetting the last message.
     */
    private fun createResetLastMessageQuery(messagePurgeOffset: Map<String, Long>): String {
        val shouldResetDefault = messagePurgeOffset.containsKey("global")
        val customTypesWithoutDefault = messagePurgeOffset.keys.toMutableList().apply {
            remove("global")
        }

        return buildString {
            // Update `has_last_message` based on custom types or global reset condition
            append("UPDATE sendbird_channel_table SET has_last_message = CASE ")

            // SQL CASE takes the first matching WHEN. A typed channel that misses its own offset
            // can still match the global one: with {a: 30, global: 50}, an a channel at 40 is
            // reset by the global WHEN.
            for (customType in customTypesWithoutDefault) {
                messagePurgeOffset[customType]?.let { ts ->
                    append("WHEN custom_type = '${customType.replace("'", "''")}' AND last_message_ts <= $ts THEN 0 ")
                }
            }

            messagePurgeOffset["global"]?.let { globalTs ->
                append("WHEN last_message_ts <= $globalTs THEN 0 ")
            }

            append("ELSE has_last_message END, ")

            // Update `last_message_ts` with created_at timestamp
            append("last_message_ts = CASE ")

            // Both SET expressions read the row's old values, so this CASE tests the original
            // last_message_ts even though has_last_message changes in the same statement. These
            // WHENs mirror the ones above, so both columns change together. With an integer
            // created_at, 12345 becomes 12.
            for (customType in customTypesWithoutDefault) {
                messagePurgeOffset[customType]?.let { ts ->
                    append("WHEN custom_type = '${customType.replace("'", "''")}' AND last_message_ts <= $ts THEN created_at / 1000 ")
                }
            }

            messagePurgeOffset["global"]?.let { globalTs ->
                append("WHEN last_message_ts <= $globalTs THEN created_at / 1000 ")
            }

            append("ELSE last_message_ts END ")

            // Only rows that still have a last message are touched.
            append("WHERE has_last_message = 1 ")

            // Add final conditions for custom types if global reset isn't required
            if (!shouldResetDefault) {
                append("AND custom_type IN (")
                append(customTypesWithoutDefault.joinToString(", ") { "'${it.replace("'", "''")}'" })
                append(");")
            }
        }
    }

    /**
     * Both conversions delegate to the caching package's extension functions, which every read and
     * write in this class uses.
     */
    override fun cursorToEntity(cursor: Cursor): BaseChannel? {
        return cursor.toEntity()
    }

    override fun toContentValues(content: BaseChannel): ContentValues {
        return content.toContentValues()
    }
}

/**
 * This applies the same filters as the android.database overload, but to the SQLCipher
 * SQLiteQueryBuilder that loadChannels passes, and the receiver type picks the overload. List
 * filters are rendered by SqlcipherContentProvider.toQueryString.
 */
@Throws(SendbirdException::class)
internal fun GroupChannelListQuery.applyTo(builder: SQLiteQueryBuilder) = builder.apply {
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

    if (channelUrlsFilter?.isNotEmpty() == true) {
        appendWhere(" AND ")
        appendWhere("channel_url IN ${SqlcipherContentProvider.toQueryString(channelUrlsFilter)}")
    }

    if (customTypeStartsWithFilter?.isNotEmpty() == true) {
        appendWhere(" AND ")
        appendWhere("custom_type GLOB ")
        appendWhereEscapeString("$customTypeStartsWithFilter*")
    }

    // The throw comes after the earlier filters were appended, so a caught exception leaves the
    // builder partly filled.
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
        appendWhere("custom_type IS NOT NULL AND custom_type IN ${SqlcipherContentProvider.toQueryString(customTypesFilter)}")
    }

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
