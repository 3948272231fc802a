package com.sendbird.android.channel

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sendbird.android.auth.GsonHolder.gson
import com.sendbird.android.auth.internal.utils.Milliseconds
import com.sendbird.android.auth.internal.utils.getStringOrNull

/**
 * A channel; it serializes itself as JSON tagged with its channel_type, and two channels are equal
 * when their JSON is.
 */
abstract class BaseChannel {
    /**
     * Gson reads the backing fields, so every non-transient field here and in subclasses goes into
     * toJson().
     */
    var url: String = ""
        internal set
    var name: String = ""
        internal set

    /**
     * Milliseconds.
     */
    var createdAt: Long = 0
        internal set
    var customType: String? = null
        internal set
    var isFrozen: Boolean = false
        internal set

    /**
     * The row id in the cache, restored from rowid when read back; not serialized.
     */
    @Transient
    internal var _dbRowId: Long? = null

    /**
     * The same createdAt value, typed as Milliseconds.
     */
    internal val _createdAt: Milliseconds
        get() = Milliseconds(createdAt)

    abstract val channelType: ChannelType

    /**
     * channel_type is added after Gson's output, so it always matches [channelType].
     */
    internal open fun toJson(): JsonObject =
        gson.toJsonTree(this).asJsonObject.apply { addProperty(KEY_CHANNEL_TYPE, channelType.value) }

    /**
     * UTF-8, like the String(data) in createInstanceFromSerializedData.
     */
    internal fun serialize(): ByteArray = toJson().toString().toByteArray()

    /**
     * Compares the whole JSON. Any field change changes equality and hashCode, so a channel must
     * not change while it is a map or set key.
     */
    override fun equals(other: Any?): Boolean =
        other is BaseChannel && other.javaClass == javaClass && other.toJson() == toJson()

    /**
     * Builds the JSON again at each call.
     */
    override fun hashCode(): Int = toJson().hashCode()

    override fun toString(): String = "${javaClass.simpleName}${toJson()}"

    companion object {
        private const val KEY_CHANNEL_TYPE = "channel_type"

        /**
         * A parse error or an unknown channel_type gives null rather than throwing.
         */
        internal fun createInstanceFromSerializedData(data: ByteArray): BaseChannel? =
            runCatching { createInstance(JsonParser.parseString(String(data)).asJsonObject) }.getOrNull()

        /**
         * Builds the channel of the JSON's channel_type, or of [defaultType] when it has none.
         */
        internal fun createInstance(obj: JsonObject, defaultType: ChannelType? = null): BaseChannel? =
            when (obj.getStringOrNull(KEY_CHANNEL_TYPE) ?: defaultType?.value) {
                ChannelType.GROUP.value -> GroupChannel.fromJson(obj)
                // A feed is parsed as a group channel and then wrapped.
                ChannelType.FEED.value -> FeedChannel(GroupChannel.fromJson(obj))
                ChannelType.OPEN.value -> gson.fromJson(obj, OpenChannel::class.java)
                else -> null
            }

        internal fun <T : BaseChannel> fromJson(obj: JsonObject, type: Class<T>): T = gson.fromJson(obj, type)
    }
}

/**
 * Runs [block] on the channel itself, or on the group channel a feed channel wraps; null for other
 * channels.
 */
internal fun <T> BaseChannel.eitherGroupOrFeed(block: (GroupChannel) -> T): T? = when (this) {
    is GroupChannel -> block(this)
    is FeedChannel -> block(groupChannel)
    else -> null
}

class OpenChannel : BaseChannel() {
    override val channelType: ChannelType
        get() = ChannelType.OPEN
}

/**
 * A feed channel stored through the group channel it wraps.
 */
class FeedChannel internal constructor(internal val groupChannel: GroupChannel) : BaseChannel() {
    init {
        // Copied once at construction. toJson() still comes from groupChannel, so later changes
        // show in the JSON but not in these fields.
        url = groupChannel.url
        name = groupChannel.name
        createdAt = groupChannel.createdAt
        customType = groupChannel.customType
        isFrozen = groupChannel.isFrozen
    }

    override val channelType: ChannelType
        get() = ChannelType.FEED

    override fun toJson(): JsonObject =
        groupChannel.toJson().apply { addProperty("channel_type", channelType.value) }
}
