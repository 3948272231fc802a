package com.sendbird.android.channel

/**
 * [value] is the channel_type in stored JSON; changing one leaves stored channels unreadable as
 * that type.
 */
enum class ChannelType(val value: String) {
    OPEN("open"),
    GROUP("group"),
    FEED("feed"),
}

enum class SuperChannelFilter {
    ALL,
    SUPER_CHANNEL_ONLY,
    BROADCAST_CHANNEL_ONLY,
    EXCLUSIVE_CHANNEL_ONLY,
    NONSUPER_CHANNEL_ONLY,
}

/**
 * [value] is what the cache stores in the message_type column.
 */
enum class MessageTypeFilter(val value: String) {
    ALL("all"),
    USER("user"),
    FILE("file"),
    ADMIN("admin"),
}
