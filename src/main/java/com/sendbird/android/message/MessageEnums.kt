package com.sendbird.android.message

/**
 * [value] is what the cache stores in the sending_status column, whose default is 'none'.
 */
enum class SendingStatus(val value: String) {
    NONE("none"),
    PENDING("pending"),
    FAILED("failed"),
    SUCCEEDED("succeeded"),
}

/**
 * [value] is what the cache stores in the notification_message_status column, whose default is
 * 'NONE'.
 */
enum class NotificationMessageStatus(val value: String) {
    /**
     * Upper case here but lower case in SendingStatus; the stored text has to match exactly.
     */
    NONE("NONE"),
    SENT("SENT"),
    READ("READ"),
}

enum class ReplyType {
    NONE,
    ALL,
    ONLY_REPLY_TO_CHANNEL,
}
