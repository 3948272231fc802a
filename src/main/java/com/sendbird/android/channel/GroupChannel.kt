package com.sendbird.android.channel

import com.google.gson.JsonObject
import com.sendbird.android.internal.message.MessageChunk
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.SendingStatus
import com.sendbird.android.user.Member
import com.sendbird.android.user.MemberState

class GroupChannel : BaseChannel() {
    override val channelType: ChannelType
        get() = ChannelType.GROUP

    var isSuper: Boolean = false
        internal set
    var isBroadcast: Boolean = false
        internal set
    var isExclusive: Boolean = false
        internal set
    var isPublic: Boolean = false
        internal set
    var myMemberState: MemberState = MemberState.NONE
        internal set
    var members: List<Member> = emptyList()
        internal set

    /**
     * Messages created at or before this time (ms) are hidden from the current user; 0 for none.
     */
    var messageOffsetTimestamp: Long = 0
        internal set

    /**
     * The ts of the change log response that brought this channel, if any.
     */
    internal var ts: Long? = null

    /**
     * Serialized under "last_message" by [toJson], as the message serializes itself.
     */
    @Transient
    var lastMessage: BaseMessage? = null
        internal set

    /**
     * Restored from the synced_range columns of the cache; not serialized.
     */
    @Transient
    internal var messageChunk: MessageChunk? = null

    /**
     * The first member with that id; null when none has it.
     */
    fun getMember(userId: String?): Member? = members.firstOrNull { it.userId == userId }

    /**
     * Only a sent message of this channel can become its last message.
     */
    internal fun canUpdateLastMessageTo(message: BaseMessage): Boolean =
        message.channelUrl == url && message.sendingStatus == SendingStatus.SUCCEEDED

    /**
     * Sets [message] as the last message unless the current one is newer; true when set.
     */
    internal fun setLastMessageByCreatedAt(message: BaseMessage): Boolean {
        // Ties replace: a message with the same createdAt becomes the last one. With no last
        // message, Long.MIN_VALUE lets any message in.
        if ((lastMessage?.createdAt ?: Long.MIN_VALUE) > message.createdAt) return false
        lastMessage = message
        return true
    }

    override fun toJson(): JsonObject = super.toJson().apply {
        // lastMessage is skipped by Gson, so it is added here; the key is absent when there is
        // none.
        lastMessage?.let { add(KEY_LAST_MESSAGE, it.toJson()) }
    }

    internal companion object {
        private const val KEY_LAST_MESSAGE = "last_message"

        fun fromJson(obj: JsonObject): GroupChannel = fromJson(obj, GroupChannel::class.java).apply {
            // A missing or non-object last_message, such as JSON null, leaves lastMessage null.
            lastMessage = obj.get(KEY_LAST_MESSAGE)?.takeIf { it.isJsonObject }?.let { BaseMessage.fromJson(it.asJsonObject) }
        }
    }
}
