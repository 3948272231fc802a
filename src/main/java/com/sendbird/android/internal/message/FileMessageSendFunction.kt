/*
 * Callback run against a group channel once a message is sent. It refreshes the sender's member
 * entry, updates the last message, then writes the channel and message to the cache, in that
 * order.
 */
package com.sendbird.android.internal.message

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.message.BaseMessage

internal class FileMessageSendFunction(
    private val message: BaseMessage,
    private val manager: ChannelManager,
    private val channel: BaseChannel,
) : (GroupChannel) -> Boolean {
    override fun invoke(groupChannel: GroupChannel): Boolean {
        val sender = message._sender
        // The member is refreshed only when both the sender and a matching member exist.
        val member = groupChannel.getMember(sender?.userId)
        if (sender != null && member != null) {
            member.updateProperties(sender)
        }
        // Exclusive channels must pass canUpdateLastMessageTo first. When that check fails,
        // setLastMessageByCreatedAt is never called.
        val isLastMessage = (!groupChannel.isExclusive || groupChannel.canUpdateLastMessageTo(message))
                && groupChannel.setLastMessageByCreatedAt(message)
        if (isLastMessage) {
            manager.upsertChannel(channel)
        }
        // The message is cached and notified whether or not it became the last message. The
        // Boolean result reports only the latter.
        manager.channelCacheManager.upsertMessagesAndNotify(
            channel = channel, messages = listOf(message)
        )
        return isLastMessage
    }
}
