/*
 * Defines the message model and its serialization. Each message becomes a Gson JSON tree with an
 * added "type" property naming its concrete class, and it is rebuilt by looking that name up among
 * the four concrete classes. equals, hashCode, toString, serialize and clone all go through
 * toJson, so every field Gson writes takes part in equality. applyPoll keeps the attached poll
 * from moving back to an older version.
 */
package com.sendbird.android.message

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sendbird.android.auth.GsonHolder.gson
import com.sendbird.android.auth.internal.utils.getStringOrNull
import com.sendbird.android.channel.ChannelType
import com.sendbird.android.poll.Poll
import com.sendbird.android.user.Sender

/**
 * A message; it serializes itself as JSON tagged with its class, and two messages are equal when
 * their JSON is.
 */
abstract class BaseMessage {
    var messageId: Long = 0
        internal set

    /**
     * Set by the sender's device; a pending or failed copy and the sent message share it.
     */
    var requestId: String = ""
        internal set
    var channelUrl: String = ""
        internal set
    var channelType: ChannelType = ChannelType.GROUP
        internal set
    var createdAt: Long = 0
        internal set
    var updatedAt: Long = 0
        internal set
    var sendingStatus: SendingStatus = SendingStatus.NONE
        internal set
    var notificationMessageStatus: NotificationMessageStatus = NotificationMessageStatus.NONE
        internal set
    var isAutoResendRegistered: Boolean = false
        internal set
    var customType: String? = null
        internal set
    var parentMessageId: Long = 0
        internal set
    var isReplyToChannel: Boolean = false
        internal set
    var poll: Poll? = null
        internal set

    internal var _errorCode: Int = 0
    /**
     * The public sender property reads this.
     */
    internal var _sender: Sender? = null

    val sender: Sender?
        get() = _sender

    /**
     * Takes [poll] when it belongs to this message and is not older than the one held; true when
     * taken.
     */
    internal fun applyPoll(poll: Poll): Boolean {
        // With a held poll at updatedAt 200, an incoming 150 is refused and 200 is taken. With no
        // poll held, Long.MIN_VALUE lets any poll with the same messageId in.
        if (poll.messageId != messageId || (this.poll?.updatedAt ?: Long.MIN_VALUE) > poll.updatedAt) return false
        this.poll = poll
        return true
    }

    /**
     * The type value is the class's simple name, so renaming a subclass makes rows stored earlier
     * unreadable by fromJson.
     */
    internal fun toJson(): JsonObject =
        gson.toJsonTree(this).asJsonObject.apply { addProperty(KEY_TYPE, this@BaseMessage.javaClass.simpleName) }

    internal fun serialize(): ByteArray = toJson().toString().toByteArray()

    /**
     * Builds two JSON trees on every call; hashCode uses the same tree, so the two stay
     * consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is BaseMessage && other.javaClass == javaClass && other.toJson() == toJson()

    override fun hashCode(): Int = toJson().hashCode()

    override fun toString(): String = "${javaClass.simpleName}${toJson()}"

    companion object {
        private const val KEY_TYPE = "type"
        /**
         * The abstract BaseFileMessage is not listed, since only concrete classes can be built.
         */
        private val types = listOf(
            UserMessage::class.java, FileMessage::class.java, MultipleFilesMessage::class.java, AdminMessage::class.java
        ).associateBy { it.simpleName }

        /**
         * A missing or unknown type gives null.
         */
        internal fun fromJson(obj: JsonObject): BaseMessage? =
            types[obj.getStringOrNull(KEY_TYPE)]?.let { gson.fromJson(obj, it) }

        /**
         * Any parse or mapping failure is caught and gives null.
         */
        internal fun buildFromSerializedData(data: ByteArray): BaseMessage? =
            runCatching { fromJson(JsonParser.parseString(String(data)).asJsonObject) }.getOrNull()

        /**
         * A deep copy made through JSON; it is null when the type is not listed.
         */
        internal fun clone(message: BaseMessage): BaseMessage? = fromJson(message.toJson())
    }
}

class UserMessage : BaseMessage() {
    var message: String = ""
        internal set
}

class AdminMessage : BaseMessage() {
    var message: String = ""
        internal set
}

abstract class BaseFileMessage : BaseMessage()

class FileMessage : BaseFileMessage() {
    var url: String = ""
        internal set
    var name: String = ""
        internal set
}

class MultipleFilesMessage : BaseFileMessage() {
    var fileUrls: List<String> = emptyList()
        internal set
}
