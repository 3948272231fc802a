package com.sendbird.android.params

import com.sendbird.android.auth.GsonHolder.gson
import com.sendbird.android.channel.MessageTypeFilter
import com.sendbird.android.message.ReplyType

/**
 * Which messages to load around a timestamp: [previousResultSize] before it, [nextResultSize]
 * after it, [inclusive] of it, newest first when [reverse].
 */
data class MessageListParams(
    val previousResultSize: Int = 0,
    val nextResultSize: Int = 0,
    val inclusive: Boolean = false,
    val reverse: Boolean = false,
    val messageTypeFilter: MessageTypeFilter = MessageTypeFilter.ALL,
    val senderUserIds: List<String>? = null,
    val customTypes: List<String>? = null,
    val replyType: ReplyType = ReplyType.NONE,
) {
    /**
     * The custom types without empty ones or repeats; empty means any.
     */
    val refinedCustomTypes: Collection<String>
        get() = customTypes.orEmpty().filter { it.isNotEmpty() }.toSet()

    /**
     * Uses UTF-8 both ways, Kotlin's default for toByteArray and String(ByteArray).
     */
    internal fun serialize(): ByteArray = gson.toJson(this).toByteArray()

    companion object {
        // A blob that fails to parse gives null instead of throwing.
        internal fun buildFromSerializedData(data: ByteArray): MessageListParams? =
            runCatching { gson.fromJson(String(data), MessageListParams::class.java) }.getOrNull()
    }
}
