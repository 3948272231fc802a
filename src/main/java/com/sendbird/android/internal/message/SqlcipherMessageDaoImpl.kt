/*
 * Stores chat messages as rows of one SQLCipher table, keeping each message's full serialized form
 * in serialized_data next to plain columns used only for filtering and ordering. Writes go through
 * the writer database, mostly inside writer.cipherTransaction blocks, while reads use the reader
 * database. Reads are built with SQLiteQueryBuilder objects whose WHERE clause always starts with
 * a sending-status test, so later filters can be appended after " AND ". Rows are turned back into
 * messages by deserializing serialized_data, and toContentValues is the single place that maps a
 * message onto columns for both inserts and updates.
 */
package com.sendbird.android.internal.message

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.SQLException
import android.util.Log

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.FeedChannel
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.channel.MessageTypeFilter
import com.sendbird.android.channel.eitherGroupOrFeed
import com.sendbird.android.internal.caching.TIME_TO_KEEP_AUTO_RESEND
import com.sendbird.android.internal.caching.cipherTransaction
import com.sendbird.android.internal.caching.updateSenderFromUserTable
import com.sendbird.android.internal.caching.db.MessageDao
import com.sendbird.android.internal.caching.db.SqlcipherContentProvider
import com.sendbird.android.internal.constant.DbSet
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.log.PredefinedTag
import com.sendbird.android.message.AdminMessage
import com.sendbird.android.message.BaseFileMessage
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.FileMessage
import com.sendbird.android.message.MultipleFilesMessage
import com.sendbird.android.message.NotificationMessageStatus
import com.sendbird.android.message.ReplyType
import com.sendbird.android.message.SendingStatus
import com.sendbird.android.message.UserMessage
import com.sendbird.android.params.MessageListParams
import com.sendbird.android.poll.Poll
import com.sendbird.android.poll.PollUpdateEvent
import com.sendbird.android.poll.PollVoteEvent
import com.sendbird.android.user.Member
import com.sendbird.android.user.RestrictedUser
import com.sendbird.android.user.Sender
import com.sendbird.android.user.User

import kotlin.reflect.KClass

import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteQueryBuilder

/**
 * Message DAO over the sendbird_message_table; the parent provider gets both database handles and
 * supplies the count, query, delete, insert and update helpers used here.
 */
internal class SqlcipherMessageDaoImpl(writer: SQLiteDatabase, reader: SQLiteDatabase) :
    SqlcipherContentProvider<BaseMessage>(writer, reader),
    MessageDao {

    /**
     * Every query, count and delete in this class targets this one table, including the joined
     * queries that add sendbird_user_table.
     */
    override val tableName: String
        get() = "sendbird_message_table"

    override fun count(): Int {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::count()")
        return count(tableName, null, null)
    }

    /**
     * With a null sendingStatus, rows of every sending status in the channel are counted;
     * otherwise only rows whose sending_status column equals that status's value.
     */
    override fun countIn(channelUrl: String, sendingStatus: SendingStatus?): Int {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::count(). channelUrl: $channelUrl, sendingStatus: $sendingStatus")
        val where: String?
        val whereArgs: Array<String>
        if (sendingStatus == null) {
            where = "channel_url = ?"
            whereArgs = arrayOf(channelUrl)
        } else {
            where = "channel_url = ? AND sending_status = ?"
            whereArgs = arrayOf(channelUrl, sendingStatus.value)
        }
        return count(tableName, where, whereArgs).also {
            Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::count(). count: $it")
        }
    }

    /**
     * Counts rows whose created_at lies inside the channel's message chunk, bounds included,
     * regardless of sending status. For example, with oldestTs 100 and latestTs 200, rows created
     * at 100 and at 200 are both counted. Channels without a chunk return 0 without querying.
     */
    override fun getCountInChunk(channel: BaseChannel): Int {
        val chunk = channel.eitherGroupOrFeed { it.messageChunk }
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::getChunkMessageCount(${channel.url}). chunk=$chunk")
        if (chunk == null) return 0
        return query(
            tableName, null, "channel_url = ? AND created_at >= ? AND created_at <= ?", arrayOf(channel.url, "${chunk.oldestTs}", "${chunk.latestTs}"), null, null
        )?.use {
            it.count.also { count -> Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::getChunkMessageCount(). count: $count") }
        } ?: 0
    }

    override fun clear() {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::clear()")
        delete(tableName, null, null)
    }

    /**
     * @return a pair of the number of messages deleted and the total byte size of the deleted messages.
     */
    private fun deleteAll(channelUrl: String, sendingStatus: SendingStatus?): Pair<Int, Long> {
        Logger.devt(
            PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::deleteAll(), " +
                "channelUrl=$channelUrl, sendingStatus: $sendingStatus"
        )
        var totalLength = 0L
        var where: String
        val whereArgs: Array<String>
        if (sendingStatus != null) {
            where = "channel_url = ? AND sending_status = ?"
            whereArgs = arrayOf(channelUrl, sendingStatus.value)
            // The SQLiteQueryBuilder carries the channel and status filter itself, so the
            // selection arguments passed here are null.
            createQueryBuilder(channelUrl, sendingStatus).query(
                reader, DbSet.MESSAGE_COLUMNS_SERIALIZE, null, null, null, null, null
            )?.use {
                // The loop walks from the first row to past the last; an empty cursor already
                // reports isAfterLast and skips it.
                if (!it.isAfterLast) it.moveToFirst()
                while (!it.isAfterLast) {
                    // The size counted is the length of the serialized blob, not of the whole row.
                    it.getBlob(it.getColumnIndexOrThrow("serialized_data")).size.toLong().let { size -> totalLength += size }
                    it.moveToNext()
                }
            }
        } else {
            where = "channel_url = ?"
            whereArgs = arrayOf(channelUrl)
        }
        return delete(tableName, where, whereArgs) to totalLength
    }

    /**
     * Sums the per-channel results of the private deleteAll. For example, deleting 3 rows of 200
     * bytes in one channel and 2 rows of 100 bytes in another returns (5, 300).
     */
    override fun deleteAll(
        channelUrls: List<String>,
        sendingStatus: SendingStatus?
    ): Pair<Int, Long> {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::deleteAll(), channelUrl size=${channelUrls.size}, sendingStatus=$sendingStatus")
        var count = 0
        var totalLength = 0L
        // The counters are captured outside the block and the block's last expression, the pair,
        // becomes the return value.
        return writer.cipherTransaction {
            channelUrls.forEach { channelUrl -> deleteAll(channelUrl, sendingStatus).let { count += it.first; totalLength += it.second } }
            count to totalLength
        }
    }

    override fun vacuum() {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::vacuum()")
        // VACUUM rebuilds the database file so that space freed by deletes is given back.
        writer.execSQL("VACUUM")
    }

    /**
     * learn how many rows were deleted.
     *
     * If returns 3, it means 3 rows were deleted.
     * If returns 0, it means no rows were deleted.
     */
    override fun deleteAllByIds(channelUrl: String, messageIds: List<Long>): Int {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::deleteAllByIds(), url: $channelUrl, size=${messageIds.size}")
        // An empty id list returns 0 before any transaction is started.
        if (messageIds.isEmpty()) return 0

        var count = 0
        return writer.cipherTransaction {
            // Each id is deleted by its own statement, and a row only matches when it also belongs
            // to channelUrl. Ids with no row add 0 to the count.
            messageIds.forEach { messageId ->
                count += super.delete(tableName, "message_id = ? AND channel_url = ?", arrayOf(messageId.toString(), channelUrl))
            }
            count
        }
    }

    /**
     * learn how many rows were deleted.
     *
     * If returns 3, it means 3 rows were deleted.
     * If returns 0, it means no rows were deleted.
     */
    override fun deleteAllBefore(channelUrlsToOffset: List<Pair<String, Long>>): Int {
        Logger.devt(PredefinedTag.DB, "deleteAllBefore in channelUrlsToOffset: $channelUrlsToOffset")
        if (channelUrlsToOffset.isEmpty()) return 0

        // The condition is built as SQL text rather than with selection arguments, so each channel
        // URL is quoted with sqlEscapeString, while the offset is a Long written as a number. For
        // [("a", 100), ("b", 50)] the result is "(channel_url = 'a' AND created_at <= 100) OR
        // (channel_url = 'b' AND created_at <= 50)". The offset timestamp itself is deleted too.
        val where: String = channelUrlsToOffset.joinToString(" OR ") { "(channel_url = ${DatabaseUtils.sqlEscapeString(it.first)} AND created_at <= ${it.second})" }
        return writer.cipherTransaction {
            val affectedRows = delete(tableName, where, null)
            Logger.devt(PredefinedTag.DB, "deleteAllBefore(). affectedRows: $affectedRows")
            affectedRows
        }
    }

    override fun upsert(channelUrl: String, message: BaseMessage): Long {
        // A locally stored message with the same request id that was not sent successfully is deleted first.
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::upsert() messageId:[${message.messageId}], requestId: [${message.requestId}]")
        // Content values are built once, before the transaction, and reused for the insert
        // attempt.
        val values = toContentValues(message)
        return writer.cipherTransaction {
            // This must run before the insert so that a pending or failed copy of the same request
            // does not remain as a second row once the server copy is stored.
            deleteLocalMessage(channelUrl, message)
            try {
                // Upsert
                super.insertOrThrow(tableName, values)
            } catch (e: SQLException) {
                // If the insert throws an SQLException, the row is written through update instead,
                // which leaves it unchanged when the stored updated_at is newer than the
                // message's.
                update(channelUrl, message)
            }
        }
    }

    /**
     * Returns one Boolean per input message in the same order, true where at least one unsent row
     * was removed.
     */
    override fun deleteLocalMessages(channelUrl: String, messages: List<BaseMessage>): List<Boolean> {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::deleteLocalMessages()")
        return writer.cipherTransaction {
            messages.map { deleteLocalMessage(channelUrl, it) }
        }
    }

    // Deletes the locally stored copy of [message] with the same request id unless it was sent successfully.
    fun deleteLocalMessage(channelUrl: String, message: BaseMessage) =
        delete(
            tableName, "channel_url = ? AND request_id = ? AND NOT sending_status = ?",
            arrayOf(channelUrl, message.requestId, SendingStatus.SUCCEEDED.value)
        ) >= 1

    /**
     * Returns the request ids of the messages whose failed rows were removed. Messages that were
     * not deleted are dropped, so the list can be shorter than the input.
     */
    override fun deleteFailedMessages(channel: BaseChannel, messages: List<BaseMessage>): List<String> {
        Logger.devt(PredefinedTag.DB, "deleteFailedMessages in channel: ${channel.url}, messages: ${messages.size}")
        return writer.cipherTransaction {
            messages.mapNotNull { message ->
                if (deleteFailedMessage(channel, message)) {
                    message.requestId
                } else {
                    null
                }
            }
        }
    }

    fun deleteFailedMessage(channel: BaseChannel, message: BaseMessage): Boolean {
        Logger.devt(PredefinedTag.DB, "deleteFailedMessage in channel: ${channel.url}, messageId: ${message.messageId}, requestId: ${message.requestId}")
        // The in-memory status is checked first, so a message that is not FAILED returns false
        // without any delete query. Rows are matched by channel, request id and stored FAILED
        // status, not by message id.
        return message.sendingStatus == SendingStatus.FAILED &&
            delete(tableName, "channel_url = ? AND request_id = ? AND sending_status = ?", arrayOf(channel.url, message.requestId, SendingStatus.FAILED.value)) >= 1
    }

    override fun deleteAllFailedMessages(channel: BaseChannel): Boolean {
        Logger.devt(PredefinedTag.DB, "deleteAllFailedMessages in channel: ${channel.url}")
        // True when at least one failed row in the channel was removed, false when there were
        // none.
        return delete(tableName, "channel_url = ? AND sending_status = ?", arrayOf(channel.url, SendingStatus.FAILED.value)) >= 1
    }

    override fun update(channelUrl: String, message: BaseMessage): Long {
        // The updated_at guard keeps older data from overwriting newer data. With a stored
        // updated_at of 10, a message whose updatedAt is 5 matches no row and 0 is returned, while
        // 10 or more replaces the row.
        return super.update(
            tableName,
            toContentValues(message),
            "channel_url = ? AND updated_at <= ? AND message_id = ?",
            arrayOf(channelUrl, message.updatedAt.toString(), message.messageId.toString())
        )
    }

    override fun upsertAll(channelUrl: String, messages: List<BaseMessage>): Boolean {
        // An empty list returns false without opening a transaction; otherwise true is returned
        // once every message has gone through upsert.
        if (messages.isEmpty()) return false
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::upsertAll() count: ${messages.size}")
        return writer.cipherTransaction {
            messages.forEach { upsert(channelUrl, it) }
            true
        }
    }

    override fun updateAllNotificationStatusBefore(channelUrl: String, ts: Long, messageStatus: NotificationMessageStatus): Boolean {
        Logger.devt(PredefinedTag.DB, "updateAllNotificationStatusBefore in channel: $channelUrl, ts: $ts, messageStatus: $messageStatus")
        return writer.cipherTransaction {
            // Only messages created before ts whose stored status differs from messageStatus are
            // loaded. Their updatedAt is unchanged, so it equals the stored value and passes
            // update's updated_at <= guard.
            loadNotMatchedStatusMessagesBeforeTs(channelUrl, ts, messageStatus).forEach { message ->
                message.notificationMessageStatus = messageStatus
                update(channelUrl, message)
            }
            true
        }
    }

    override fun updatePollToMessages(channelUrl: String, polls: List<Poll>) {
        writer.cipherTransaction {
            // Polls whose message is not stored are skipped, and a message is rewritten only when
            // applyPoll reports a change.
            polls.forEach { poll ->
                get(channelUrl, poll.messageId)?.let { message ->
                    if (message.applyPoll(poll)) {
                        upsert(channelUrl, message)
                    }
                }
            }
        }
    }

    /**
     * The event is applied to the stored message's poll if it has one, and the message is written
     * back through upsert either way.
     */
    override fun updatePollUpdateEventToMessage(channelUrl: String, pollUpdateEvent: PollUpdateEvent) {
        writer.cipherTransaction {
            get(channelUrl, pollUpdateEvent.messageId)?.let { message ->
                message.poll?.applyPollUpdateEvent(pollUpdateEvent)
                upsert(channelUrl, message)
            }
        }
    }

    /**
     * The vote event follows the same read, modify and upsert path as the poll update event.
     */
    override fun updatePollVoteEventToMessage(channelUrl: String, pollVoteEvent: PollVoteEvent) {
        writer.cipherTransaction {
            get(channelUrl, pollVoteEvent.messageId)?.let { message ->
                message.poll?.applyPollVoteEvent(pollVoteEvent)
                upsert(channelUrl, message)
            }
        }
    }

    override fun get(channelUrl: String, messageId: Long, shouldJoinUserTable: Boolean): BaseMessage? {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::getMessage()")
        val selectionArgs = arrayOf(channelUrl, "$messageId")
        // When joined, each message row is paired with the row of its sender in
        // sendbird_user_table if one exists. The message row is still returned if there is none,
        // because the join is an outer join.
        val table = if (shouldJoinUserTable) "$tableName LEFT OUTER JOIN sendbird_user_table ON $tableName.sender_user_id = sendbird_user_table.user_id"
        else tableName
        return query(
            table,
            if (shouldJoinUserTable) DbSet.MESSAGE_JOIN_USER_COLUMNS_SERIALIZE else DbSet.MESSAGE_COLUMNS_SERIALIZE,
            "channel_url = ? AND message_id = ?", selectionArgs, null
        ).use { cursor ->
            if (cursor == null) return null
            if (cursor.isAfterLast) return null
            cursor.moveToFirst()
            cursor.cursorToEntity(shouldJoinUserTable)
        }
    }

    /**
     * Pending messages of one channel, oldest first.
     */
    override fun loadPendingMessages(channel: BaseChannel): List<BaseMessage> {
        Logger.devt(PredefinedTag.DB, "loadPendingMessages in channel: ${channel.url}")
        val queryBuilder = createQueryBuilder(channel.url, SendingStatus.PENDING)
        return loadMessages(queryBuilder, "created_at ASC")
    }

    /**
     * A null channel URL leaves the channel filter out, so pending messages of every channel are
     * returned, oldest first.
     */
    override fun loadAllPendingMessages(): List<BaseMessage> {
        Logger.devt(PredefinedTag.DB, "loadAllPendingMessages")
        val queryBuilder = createQueryBuilder(null, SendingStatus.PENDING)
        return loadMessages(queryBuilder, "created_at ASC")
    }

    /**
     * Marks stale pending messages as FAILED and then returns the pending messages that remain.
     * Each changed message is written through upsert, and because upsert first deletes unsent rows
     * with the same request id, the old pending row is replaced by the failed copy.
     */
    override fun deleteInvalidAndLoadAllPendingMessages(autoResendEnabled: Boolean): List<BaseMessage> {
        Logger.devt(PredefinedTag.DB, "deleteInvalidAndLoadAllPendingMessages. autoResendEnabled=$autoResendEnabled")
        return writer.cipherTransaction {
            val pendingMessages = loadAllPendingMessages()
            // Registered messages created before this point are too old to resend. A message
            // created one millisecond before now minus TIME_TO_KEEP_AUTO_RESEND is marked failed
            // here.
            val invalidMinimumTimestamp = System.currentTimeMillis() - TIME_TO_KEEP_AUTO_RESEND
            pendingMessages.forEach { message ->
                if (!message.isAutoResendRegistered) {
                    // The stored message is cloned and the copy changed. If clone returns null,
                    // that message is left pending.
                    BaseMessage.clone(message)?.apply {
                        sendingStatus = SendingStatus.FAILED
                        // error code for a pending message that is not registered for auto resend
                        _errorCode = 800180
                    }?.also { failedMessage ->
                        upsert(message.channelUrl, failedMessage)
                    }
                } else if (!autoResendEnabled || message.createdAt < invalidMinimumTimestamp) {
                    BaseMessage.clone(message)?.apply {
                        sendingStatus = SendingStatus.FAILED
                        isAutoResendRegistered = false
                    }?.also { failedMessage ->
                        upsert(message.channelUrl, failedMessage)
                    }
                }
            }
            // The reload runs after the updates, so only messages still pending are returned.
            loadAllPendingMessages()
        }
    }

    override fun loadAutoResendRegisteredMessages(): List<BaseMessage> {
        Logger.devt(PredefinedTag.DB, "loadAutoResendRegisteredMessages")
        // The builder's WHERE clause already holds the sending-status test, so the extra condition
        // is joined with AND. The channel filter is left out, so every channel is searched.
        val queryBuilder = createQueryBuilder(null, SendingStatus.PENDING).apply {
            appendWhere(" AND ")
            appendWhere("auto_resend_registered = 1")
        }

        return loadMessages(queryBuilder, "created_at ASC")
    }

    override fun loadFailedMessages(channel: BaseChannel): List<BaseMessage> {
        Logger.devt(PredefinedTag.DB, "loadFailedMessages for channel: ${channel.url}")
        val queryBuilder = createQueryBuilder(channel.url, SendingStatus.FAILED)
        return loadMessages(queryBuilder, "created_at ASC")
    }

    override fun loadAllFailedMessages(): List<BaseMessage> {
        Logger.devt(PredefinedTag.DB, "loadAllFailedMessages")
        val queryBuilder = createQueryBuilder(null, SendingStatus.FAILED)
        return loadMessages(queryBuilder, "created_at ASC")
    }

    /**
     * Builds a window around ts from up to three queries over SUCCEEDED messages: newer rows, rows
     * at exactly ts, and older rows. The list is assembled oldest first as older, equal, newer,
     * and reversed at the end if params.reverse is set.
     */
    override fun loadMessages(
        ts: Long,
        channel: BaseChannel,
        params: MessageListParams,
        shouldJoinUserTable: Boolean
    ): List<BaseMessage> {
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::loadMessages(), ts=$ts, channel: ${channel.url}, params: $params")
        val results: MutableList<BaseMessage> = mutableListOf()
        val nextResultSize = params.nextResultSize
        // The newer side is fetched in ascending order with a limit of nextResultSize, so it holds
        // the rows closest to ts.
        if (nextResultSize > 0) {
            val queryBuilder: SQLiteQueryBuilder = channel.createQueryBuilderForSucceeded(params, shouldJoinUserTable).apply {
                appendWhere(" AND ")
                appendWhere("created_at > $ts")
            }
            val list = loadMessages(queryBuilder, "created_at ASC", nextResultSize, shouldJoinUserTable)
            Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::loadMessages(). nextResultSize: $nextResultSize, listSize: ${list.size}")
            results += list
        }
        var count = params.previousResultSize
        // Rows at exactly ts are loaded when both sides are requested or when inclusive is set,
        // with no limit. For example, previousResultSize 2, nextResultSize 1 and inclusive false
        // still loads them.
        if ((count > 0 && params.nextResultSize > 0) || params.inclusive) {
            val queryBuilder: SQLiteQueryBuilder = channel.createQueryBuilderForSucceeded(params, shouldJoinUserTable).apply {
                appendWhere(" AND ")
                appendWhere("created_at = $ts")
            }
            val list = loadMessages(queryBuilder, "created_at ASC", -1, shouldJoinUserTable)
            Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::loadMessages(). equals listSize: ${list.size}")
            // Inserting at index 0 places these rows before the newer rows.
            results.addAll(0, list)
        }
        count = params.previousResultSize
        if (count > 0) {
            val queryBuilder: SQLiteQueryBuilder = channel.createQueryBuilderForSucceeded(params, shouldJoinUserTable).apply {
                appendWhere(" AND ")
                // The older side is queried newest first so that the limit keeps the rows nearest
                // to ts. With ts 500 and previousResultSize 2, rows at 400, 300 and 200 give 400
                // and 300, and reversing makes them 300 then 400.
                appendWhere("created_at < $ts")
                val messageOffsetTs = channel.eitherGroupOrFeed { it.messageOffsetTimestamp } ?: 0L
                // A positive message offset timestamp is an extra lower bound, so rows created at
                // or before it are left out of the older side.
                if (messageOffsetTs > 0) {
                    appendWhere(" AND ")
                    appendWhere("created_at > $messageOffsetTs")
                }
            }
            val list = loadMessages(queryBuilder, "created_at DESC", count, shouldJoinUserTable).reversed()
            Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::loadMessages(). prevResultSize: $count, listSize: ${list.size}")
            // Inserting at index 0 puts the older rows ahead of both the equal and the newer rows.
            results.addAll(0, list)
        }
        Logger.devt(PredefinedTag.DB, ">> SqlcipherMessageDaoImpl::loadMessages(). total size: ${results.size}")
        return if (params.reverse) results.reversed() else results
    }

    /**
     * Finds SUCCEEDED messages of the channel created strictly before ts whose notification status
     * is not the given one. The status is quoted through appendWhereEscapeString.
     */
    private fun loadNotMatchedStatusMessagesBeforeTs(channelUrl: String, ts: Long, status: NotificationMessageStatus): List<BaseMessage> {
        val queryBuilder = createQueryBuilder(channelUrl, SendingStatus.SUCCEEDED).apply {
            appendWhere(" AND ")
            appendWhere("created_at < $ts")
            appendWhere(" AND ")
            appendWhere("notification_message_status != ")
            appendWhereEscapeString(status.value)
        }
        return loadMessages(queryBuilder)
    }

    /**
     * Runs the builder against the reader database and deserializes each row in cursor order. A
     * limit of -1 or less leaves out LIMIT, and rows that fail to deserialize are skipped.
     */
    private fun loadMessages(
        queryBuilder: SQLiteQueryBuilder,
        order: String? = null,
        limit: Int = -1,
        shouldJoinUserTable: Boolean = false
    ): List<BaseMessage> {
        Logger.devt(PredefinedTag.DB, "loadMessage(), query builder: $queryBuilder, order: $order, limit: $limit")
        val results: MutableList<BaseMessage> = mutableListOf()
        queryBuilder.query(reader, if (shouldJoinUserTable) DbSet.MESSAGE_JOIN_USER_COLUMNS_SERIALIZE else DbSet.MESSAGE_COLUMNS_SERIALIZE, null, null, null, null, order, if (limit >= 0) "$limit" else null)?.use { cursor ->
            if (!cursor.isAfterLast) cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val message = cursor.cursorToEntity(shouldJoinUserTable)
                if (message != null) results.add(message)
                cursor.moveToNext()
            }
        }
        Logger.devt(PredefinedTag.DB, "++ total fetched message size=${results.size}")
        return results
    }

    /**
     * The WHERE clause always begins with the sending-status test, which is what makes the " AND "
     * that other methods append valid SQL. A null channel URL leaves the channel filter out, and
     * string values are quoted with appendWhereEscapeString.
     */
    private fun createQueryBuilder(channelUrl: String?, sendingStatus: SendingStatus, shouldJoinUserTable: Boolean = false): SQLiteQueryBuilder {
        return SQLiteQueryBuilder().apply {
            tables = when {
                shouldJoinUserTable -> "$tableName LEFT OUTER JOIN sendbird_user_table ON $tableName.sender_user_id = sendbird_user_table.user_id"
                else -> tableName
            }
            appendWhere("sending_status = ")
            appendWhereEscapeString(sendingStatus.value)
            if (channelUrl != null) {
                appendWhere(" AND ")
                appendWhere("channel_url = ")
                appendWhereEscapeString(channelUrl)
            }
        }
    }

    /**
     * Base builder for history queries: SUCCEEDED rows of this channel, with the list parameters'
     * filters added through applyTo.
     */
    private fun BaseChannel.createQueryBuilderForSucceeded(params: MessageListParams, shouldJoinUserTable: Boolean): SQLiteQueryBuilder =
        params.applyTo(createQueryBuilder(url, SendingStatus.SUCCEEDED, shouldJoinUserTable))

    private fun MessageListParams.applyTo(builder: SQLiteQueryBuilder): SQLiteQueryBuilder {
        // Any message type filter other than ALL becomes an exact match on the message_type column
        // written by toContentValues.
        if (messageTypeFilter != MessageTypeFilter.ALL) {
            builder.appendWhere(" AND ")
            builder.appendWhere("message_type = ")
            builder.appendWhereEscapeString(messageTypeFilter.value)
        }

        // A null senderUserIds list adds no sender filter.
        senderUserIds?.also {
            builder.appendWhere(" AND ")
            builder.appendWhere("sender_user_id IS NOT NULL AND sender_user_id IN ${toQueryString(it)}")
        }

        refinedCustomTypes.let {
            // An empty custom type set, or one that contains "*", adds no filter; otherwise only
            // rows whose custom_type is in the set match.
            if (it.isNotEmpty() && !it.contains("*")) {
                builder.appendWhere(" AND ")
                builder.appendWhere("custom_type IS NOT NULL AND custom_type IN ${toQueryString(it.toList())}")
            }
        }

        when (replyType) {
            // A parent_message_id of 0 or less marks a message that is not a reply, so NONE keeps
            // only those.
            ReplyType.NONE -> {
                builder.appendWhere(" AND ")
                builder.appendWhere("parent_message_id <= 0")
            }
            // ONLY_REPLY_TO_CHANNEL keeps messages that are not replies and replies flagged
            // is_reply_to_channel. The parentheses keep the OR from binding with the other ANDed
            // conditions.
            ReplyType.ONLY_REPLY_TO_CHANNEL -> {
                builder.appendWhere(" AND ")
                builder.appendWhere("(")
                builder.appendWhere("parent_message_id <= 0")
                builder.appendWhere(" OR ")
                builder.appendWhere("is_reply_to_channel = 1")
                builder.appendWhere(")")
            }
            else -> {}
        }

        return builder
    }

    /**
     * Builds the entity from the serialized_data blob alone; the result is cast to BaseMessage and
     * is null when the cast or deserialization fails.
     */
    override fun cursorToEntity(cursor: Cursor): BaseMessage? {
        val data = cursor.getBlob(cursor.getColumnIndexOrThrow("serialized_data"))
        val entityClass: KClass<*> = BaseMessage::class
        return when (entityClass) {
            GroupChannel::class, FeedChannel::class, BaseChannel::class -> {
                BaseChannel.createInstanceFromSerializedData(data)?.apply {
                    val oldest = cursor.getLong(cursor.getColumnIndexOrThrow("synced_range_oldest"))
                    val latest = cursor.getLong(cursor.getColumnIndexOrThrow("synced_range_latest"))
                    if (oldest > 0L && latest > 0L) {
                        val prevDone = cursor.getInt(cursor.getColumnIndexOrThrow("synced_range_prev_done")) == 1
                        eitherGroupOrFeed { it.messageChunk = MessageChunk(oldest, latest, prevDone) }
                    } else {
                        eitherGroupOrFeed { it.messageChunk = null }
                    }
                    val rowId = try {
                        cursor.getLong(cursor.getColumnIndexOrThrow("rowid"))
                    } catch (e: IllegalStateException) {
                        Logger.dev("Failed to get rowId from cursor: ${Log.getStackTraceString(e)}")
                        null
                    }
                    if (rowId != null) _dbRowId = rowId
                }
            }
            UserMessage::class, FileMessage::class, AdminMessage::class, BaseMessage::class ->
                BaseMessage.buildFromSerializedData(data)
            User::class, Sender::class, Member::class, RestrictedUser::class ->
                User.buildFromSerializedData(data)
            else ->
                null
        } as? BaseMessage
    }

    /**
     * Same decoding as cursorToEntity, with one extra step: when the query joined the user table,
     * the message's sender is refreshed from the joined user columns.
     */
    private fun Cursor.cursorToEntity(shouldJoinUserTable: Boolean): BaseMessage? {
        val data = getBlob(getColumnIndexOrThrow("serialized_data"))
        val entityClass: KClass<*> = BaseMessage::class
        return when (entityClass) {
            GroupChannel::class, FeedChannel::class, BaseChannel::class -> {
                BaseChannel.createInstanceFromSerializedData(data)?.apply {
                    val oldest = getLong(getColumnIndexOrThrow("synced_range_oldest"))
                    val latest = getLong(getColumnIndexOrThrow("synced_range_latest"))
                    if (oldest > 0L && latest > 0L) {
                        val prevDone = getInt(getColumnIndexOrThrow("synced_range_prev_done")) == 1
                        eitherGroupOrFeed { it.messageChunk = MessageChunk(oldest, latest, prevDone) }
                    } else {
                        eitherGroupOrFeed { it.messageChunk = null }
                    }
                    val rowId = try {
                        getLong(getColumnIndexOrThrow("rowid"))
                    } catch (e: IllegalStateException) {
                        Logger.dev("Failed to get rowId from cursor: ${Log.getStackTraceString(e)}")
                        null
                    }
                    if (rowId != null) _dbRowId = rowId
                }
            }
            UserMessage::class, FileMessage::class, AdminMessage::class, BaseMessage::class -> {
                // The sender is only overlaid on a message that was deserialized successfully.
                BaseMessage.buildFromSerializedData(data)?.also { message ->
                    if (shouldJoinUserTable) {
                        updateSenderFromUserTable(this, message)
                    }
                }
            }
            User::class, Sender::class, Member::class, RestrictedUser::class ->
                User.buildFromSerializedData(data)
            else ->
                null
        } as? BaseMessage
    }

    /**
     * Maps a message onto the table's filter columns plus the full serialized_data blob. The same
     * values serve inserts in upsert and rewrites in update.
     */
    override fun toContentValues(content: BaseMessage): ContentValues {
        val entityClass: KClass<*> = BaseMessage::class
        return ContentValues().apply {
            when (entityClass) {
                GroupChannel::class, FeedChannel::class, BaseChannel::class -> {
                    val channel = content as BaseChannel
                    channel.eitherGroupOrFeed { groupChannel ->
                        val chunk = groupChannel.messageChunk
                        put("synced_range_oldest", chunk?.oldestTs ?: 0L)
                        put("synced_range_latest", chunk?.latestTs ?: 0L)
                        put("synced_range_prev_done", chunk?.prevSyncDone ?: false)
                    }
                    put("serialized_data", channel.serialize())
                    put("channel_type", channel.channelType.value)
                }
                UserMessage::class, FileMessage::class, MultipleFilesMessage::class, AdminMessage::class, BaseMessage::class -> {
                    // These columns mirror the message only for filtering and ordering; loading
                    // rebuilds messages solely from serialized_data.
                    put("channel_url", content.channelUrl)
                    put("channel_type", content.channelType.value)
                    put("message_id", content.messageId)
                    put("request_id", content.requestId)
                    put("created_at", content.createdAt)
                    put("updated_at", content.updatedAt)
                    put("sending_status", content.sendingStatus.value)
                    put("notification_message_status", content.notificationMessageStatus.value)
                    put("custom_type", content.customType)
                    // A message without a sender is stored with an empty sender_user_id rather
                    // than null.
                    put("sender_user_id", content._sender?.userId ?: "")
                    put(
                        "message_type",
                        when (content) {
                            is UserMessage -> MessageTypeFilter.USER.value
                            is BaseFileMessage -> MessageTypeFilter.FILE.value
                            is AdminMessage -> MessageTypeFilter.ADMIN.value
                            else -> ""
                        }
                    )
                    put("parent_message_id", content.parentMessageId)
                    put("is_reply_to_channel", content.isReplyToChannel)
                    // A message without a poll is stored with poll_id 0.
                    put("poll_id", content.poll?.id ?: 0L)
                    put("serialized_data", content.serialize())
                    // This flag is what loadAutoResendRegisteredMessages filters on with
                    // auto_resend_registered = 1.
                    put("auto_resend_registered", content.isAutoResendRegistered)
                }
                User::class, Sender::class, Member::class, RestrictedUser::class -> {
                    val user: User = content as User
                    put("user_id", user.userId)
                    put("user_nickname", user.nickname)
                    put("user_plain_profile_url", user.plainProfileImageUrl)
                    put("user_require_auth", user.requireAuth)
                    put("user_updated_at", 0L)
                    put("user_hash", user._dbHash)
                    put("serialized_data", user.serialize())
                }
            }
        }
    }
}
