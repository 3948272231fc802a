/*
 * Tests the message DAO of the encrypted database: storing, counting, polls, deletes, replacing
 * pending copies, failing invalid pending messages, and loading around a timestamp. Messages come
 * from the message fixture for channel c, and some loads also read that channel's chunk and offset
 * timestamp.
 */
package com.sendbird.android.internal.message

import com.sendbird.android.internal.caching.TIME_TO_KEEP_AUTO_RESEND
import com.sendbird.android.internal.caching.UserCacheParams
import com.sendbird.android.internal.group
import com.sendbird.android.internal.message
import com.sendbird.android.internal.newDb
import com.sendbird.android.internal.sender
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.SendingStatus
import com.sendbird.android.params.MessageListParams
import com.sendbird.android.poll.Poll
import com.sendbird.android.poll.PollVoteEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageDaoTest {
    private val db = newDb()
    private val dao = db.messageDao
    private val channel = group("c")

    private fun List<BaseMessage>.times() = map { it.createdAt }

    @Test
    fun messageCacheStoresReadsAndDeletes() {
        val withPoll = message("c", 3, 30) { poll = Poll(7, 3, "Lunch?", 1, mapOf(1L to 0L)); _sender = sender("u1", "old") }
        // Message 4 is passed under c but carries channel d; the counts below treat it as
        // belonging to d.
        dao.upsertAll("c", listOf(message("c", 1, 10), message("c", 2, 20), withPoll, message("d", 4, 40)))
        // The user table holds a newer nickname for u1, which appears only when a read joins that
        // table.
        db.userDao.upsertAll(listOf(UserCacheParams(sender("u1", "new"), 5)))

        assertEquals(4, dao.count())
        assertEquals(3, dao.countIn("c", SendingStatus.SUCCEEDED))
        assertEquals(withPoll, dao.get("c", 3))
        assertEquals("new", dao.get("c", 3, shouldJoinUserTable = true)?.sender?.nickname)
        channel.messageChunk = MessageChunk(15, 30, false)
        // The chunk 15 to 30 covers the messages at 20 and 30, which gives 2.
        assertEquals(2, dao.getCountInChunk(channel))

        // The event's vote map replaces the counts on message 3's poll.
        dao.updatePollVoteEventToMessage("c", PollVoteEvent(3, 7, 100, mapOf(1L to 4L)))
        assertEquals(mapOf(1L to 4L), dao.get("c", 3)?.poll?.voteCounts)

        // Id 9 does not exist, so only message 1 is deleted.
        assertEquals(1, dao.deleteAllByIds("c", listOf(1, 9)))
        // With message 1 gone, c holds messages at 20 and 30; the count of 1 and the later load of
        // only 30 show that the message at exactly 20 is removed.
        assertEquals(1, dao.deleteAllBefore(listOf("c" to 20L)))
        assertEquals(1 to 0L, dao.deleteAll(listOf("d"), null))
        // Loading from 0 with five next results returns only the message left at 30.
        assertEquals(listOf(30L), dao.loadMessages(0, channel, MessageListParams(nextResultSize = 5), false).times())
        dao.clear()
        assertEquals(0, dao.count())
    }

    /** A sent message takes the place of its pending copy; an older updated_at never overwrites. */
    @Test
    fun upsertReplacesThePendingCopyAndKeepsNewerRows() {
        // A pending copy with id 0, matched later by its request id r1.
        dao.upsert("c", message("c", 0, 100, SendingStatus.PENDING) { requestId = "r1" })
        assertEquals(1, dao.countIn("c", SendingStatus.PENDING))

        fun sent(updatedAt: Long, type: String) = message("c", 10, 100) { requestId = "r1"; this.updatedAt = updatedAt; customType = type }
        dao.upsert("c", sent(200, "first"))
        // The sent copy with the same request id replaced the pending one; null counts every
        // status, and only one row remains.
        assertEquals(1, dao.countIn("c", null))
        assertEquals(sent(200, "first"), dao.get("c", 10))

        // update with an older updated_at changes no row and returns 0.
        assertEquals(0L, dao.update("c", sent(150, "older")))
        dao.upsert("c", sent(150, "older"))
        assertEquals("first", dao.get("c", 10)?.customType)
        dao.upsert("c", sent(300, "newer"))
        assertEquals("newer", dao.get("c", 10)?.customType)
    }

    /**
     * Unregistered pending messages fail with 800180; registered ones stay pending while auto
     * resend is on and they are recent, else they fail and are unregistered.
     */
    @Test
    fun deleteInvalidAndLoadAllPendingMessages() {
        val now = System.currentTimeMillis()
        fun pending(request: String, createdAt: Long, registered: Boolean) =
            message("c", 0, createdAt, SendingStatus.PENDING) { requestId = request; isAutoResendRegistered = registered }
        // plain is not registered for auto resend, recent is 1 ms old, and old is one second past
        // TIME_TO_KEEP_AUTO_RESEND.
        dao.upsertAll("c", listOf(
            pending("plain", now, false),
            pending("recent", now - 1, true),
            pending("old", now - TIME_TO_KEEP_AUTO_RESEND - 1_000, true),
        ))

        assertEquals(listOf("recent"), dao.deleteInvalidAndLoadAllPendingMessages(true).map { it.requestId })
        val failed = dao.loadAllFailedMessages().associateBy { it.requestId }
        assertEquals(setOf("plain", "old"), failed.keys)
        assertEquals(800180, failed.getValue("plain")._errorCode)
        assertEquals(false, failed.getValue("old").isAutoResendRegistered)

        // With auto resend off, recent fails as well, so all three are now failed.
        assertEquals(emptyList<BaseMessage>(), dao.deleteInvalidAndLoadAllPendingMessages(false))
        assertEquals(3, dao.countIn("c", SendingStatus.FAILED))
    }

    @Test
    fun loadMessagesAroundATimestamp() {
        // Messages 1 to 9 at 10 to 90; every load below starts from 50.
        dao.upsertAll("c", (1L..9L).map { message("c", it, it * 10) })
        fun load(params: MessageListParams) = dao.loadMessages(50, channel, params, false).times()

        // Two before and two after give 30 through 70 with 50 included, while two before alone
        // leave 50 out unless inclusive is set.
        assertEquals(listOf(30L, 40L, 50L, 60L, 70L), load(MessageListParams(2, 2)))
        assertEquals(listOf(30L, 40L, 50L), load(MessageListParams(2, 0, inclusive = true)))
        assertEquals(listOf(30L, 40L), load(MessageListParams(2, 0)))
        // reverse puts the newest first: the next two, 60 and 70, come back as 70, 60.
        assertEquals(listOf(70L, 60L), load(MessageListParams(0, 2, reverse = true)))
        assertEquals(listOf(70L, 60L, 50L, 40L, 30L), load(MessageListParams(2, 2, reverse = true)))
        channel.messageOffsetTimestamp = 25
        // The offset of 25 hides 10 and 20, so asking for five before 50 returns only 30 and 40.
        assertEquals(listOf(30L, 40L), load(MessageListParams(5, 0)))
        assertNull(dao.get("c", 99))
    }
}
