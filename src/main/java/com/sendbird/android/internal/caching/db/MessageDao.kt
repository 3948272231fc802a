/*
 * Declares the message cache's DAO. It counts, loads, inserts, updates and deletes messages keyed
 * by channel URL, and filters or changes them by sending status, notification status and attached
 * polls. Implementations also get clear() from BaseDao.
 */
package com.sendbird.android.internal.caching.db

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.NotificationMessageStatus
import com.sendbird.android.message.SendingStatus
import com.sendbird.android.params.MessageListParams
import com.sendbird.android.poll.Poll
import com.sendbird.android.poll.PollUpdateEvent
import com.sendbird.android.poll.PollVoteEvent

internal interface MessageDao : BaseDao {
    fun count(): Int
    fun countIn(channelUrl: String, sendingStatus: SendingStatus?): Int
    fun getCountInChunk(channel: BaseChannel): Int
    /**
     * ChannelCacheManager.deleteChannels passes a null sendingStatus when it removes the messages
     * of deleted channels.
     */
    fun deleteAll(channelUrls: List<String>, sendingStatus: SendingStatus?): Pair<Int, Long>
    fun vacuum()
    fun deleteAllByIds(channelUrl: String, messageIds: List<Long>): Int
    fun deleteAllBefore(channelUrlsToOffset: List<Pair<String, Long>>): Int
    fun upsert(channelUrl: String, message: BaseMessage): Long
    fun deleteLocalMessages(channelUrl: String, messages: List<BaseMessage>): List<Boolean>
    fun deleteFailedMessages(channel: BaseChannel, messages: List<BaseMessage>): List<String>
    fun deleteAllFailedMessages(channel: BaseChannel): Boolean
    fun update(channelUrl: String, message: BaseMessage): Long
    /**
     * ChannelCacheManager.upsertMessagesAndNotify returns this result through addDBJob, which
     * gives false when the cache is off or this throws.
     */
    fun upsertAll(channelUrl: String, messages: List<BaseMessage>): Boolean
    fun updateAllNotificationStatusBefore(channelUrl: String, ts: Long, messageStatus: NotificationMessageStatus): Boolean
    fun updatePollToMessages(channelUrl: String, polls: List<Poll>)
    fun updatePollUpdateEventToMessage(channelUrl: String, pollUpdateEvent: PollUpdateEvent)
    fun updatePollVoteEventToMessage(channelUrl: String, pollVoteEvent: PollVoteEvent)
    /**
     * shouldJoinUserTable matches DbSet.MESSAGE_JOIN_USER_COLUMNS_SERIALIZE and
     * updateSenderFromUserTable, which read the sender's profile from its row in
     * sendbird_user_table.
     */
    fun get(channelUrl: String, messageId: Long, shouldJoinUserTable: Boolean = false): BaseMessage?
    fun loadPendingMessages(channel: BaseChannel): List<BaseMessage>
    fun loadAllPendingMessages(): List<BaseMessage>
    fun deleteInvalidAndLoadAllPendingMessages(autoResendEnabled: Boolean): List<BaseMessage>
    fun loadAutoResendRegisteredMessages(): List<BaseMessage>
    fun loadFailedMessages(channel: BaseChannel): List<BaseMessage>
    fun loadAllFailedMessages(): List<BaseMessage>
    /**
     * params sets the counts around ts. For example, previousResultSize 20, nextResultSize 0 and
     * inclusive true ask for up to 20 messages at or before ts.
     */
    fun loadMessages(ts: Long, channel: BaseChannel, params: MessageListParams, shouldJoinUserTable: Boolean): List<BaseMessage>
}
