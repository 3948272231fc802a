package com.sendbird.android.poll

import com.sendbird.android.auth.GsonHolder.gson

/**
 * A poll attached to the message [messageId]; [voteCounts] maps option ids to their vote counts,
 * last changed at [voteTs].
 */
data class Poll(
    val id: Long,
    val messageId: Long,
    var title: String = "",
    var updatedAt: Long = 0,
    var voteCounts: Map<Long, Long> = emptyMap(),
    var voteTs: Long = 0,
) {
    /**
     * Takes the title and options of the event's poll when it is this poll and not older.
     */
    internal fun applyPollUpdateEvent(event: PollUpdateEvent): Boolean {
        // An equal updatedAt is taken, so replaying the same event rewrites the same values.
        if (event.poll.id != id || event.poll.updatedAt < updatedAt) return false
        title = event.poll.title
        updatedAt = event.poll.updatedAt
        // Counts are replaced wholesale, while voteTs is left as it is.
        voteCounts = event.poll.voteCounts
        return true
    }

    /**
     * Takes the event's counts, per option, when the event is for this poll and not older.
     */
    internal fun applyPollVoteEvent(event: PollVoteEvent): Boolean {
        // An equal ts is taken.
        if (event.pollId != id || event.ts < voteTs) return false
        // Merges per option: options in the event override their counts, others keep theirs, e.g.
        // {1:3, 2:5} + {2:6} gives {1:3, 2:6}.
        voteCounts = voteCounts + event.voteCounts
        voteTs = event.ts
        return true
    }

    internal fun serialize(): ByteArray = gson.toJson(this).toByteArray()

    companion object {
        internal fun buildFromSerializedData(data: ByteArray): Poll? =
            runCatching { gson.fromJson(String(data), Poll::class.java) }.getOrNull()
    }
}

data class PollUpdateEvent(val messageId: Long, val poll: Poll)

data class PollVoteEvent(
    val messageId: Long,
    val pollId: Long,
    val ts: Long,
    val voteCounts: Map<Long, Long>,
)
