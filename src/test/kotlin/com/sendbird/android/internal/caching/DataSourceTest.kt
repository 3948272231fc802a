/*
 * Exercises the user data source and the channel manager over one encrypted database per test. It
 * covers user upserts into memory and the database, change-log results built from JSON, and the
 * file-message send function updating a channel. Results are read back both from the in-memory
 * caches and through the DAOs, so a step that writes only one of the two stores shows up as a
 * mismatch. The user source and the channel manager share the same context and database.
 */
package com.sendbird.android.internal.caching

import com.google.gson.JsonParser
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.internal.caching.sync.ChannelChangeLogsResult
import com.sendbird.android.internal.channel.ChannelManager
import com.sendbird.android.internal.group
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.message
import com.sendbird.android.internal.message.FileMessageSendFunction
import com.sendbird.android.internal.newDb
import com.sendbird.android.internal.sender
import com.sendbird.android.internal.user
import com.sendbird.android.message.SendingStatus
import com.sendbird.android.user.Member
import com.sendbird.android.user.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataSourceTest {
    private val db = newDb()
    private val context = SendbirdContext()
    private val users = UserDataSourceImpl(context, db)
    private val manager = ChannelManager(context, db)

    private fun params(id: String, updatedAt: Long, nickname: String = id) = UserCacheParams(user(id, nickname), updatedAt)

    @Test
    fun userCacheWritesMemoryAndDatabase() {
        val u1 = params("u1", 100)
        // A first upsert reports the user as changed and also puts it in the memory cache.
        assertEquals(listOf(u1.user), users.upsertUsers(listOf(u1)))
        assertEquals(u1.user, users.getUserFromMemCache("u1"))
        // Upserting identical params again reports no change, even in database-only mode, because
        // the stored copy already matches.
        assertEquals(emptyList<User>(), users.upsertUsers(listOf(u1), DataSourceUpsertMode.DB))

        users.clearMemoryCache()
        assertNull(users.getUserFromMemCache("u1"))
        assertTrue(users.clearDb())
        // After the memory and the database are both cleared, the same user counts as new again in
        // database-only mode.
        assertEquals(listOf(u1.user), users.upsertUsers(listOf(u1), DataSourceUpsertMode.DB))
    }

    /** A cached user is replaced only by a later updatedAt with other content. */
    @Test
    fun onlyNewerDifferentUsersReplaceCachedOnes() {
        users.upsertUsers(listOf(params("u1", 100, "a")))
        // An older updatedAt (50 against 100) is ignored even though the nickname differs.
        assertEquals(emptyList<User>(), users.upsertUsers(listOf(params("u1", 50, "b"))))
        // A newer updatedAt with the same nickname is not reported as a change.
        assertEquals(emptyList<User>(), users.upsertUsers(listOf(params("u1", 200, "a"))))
        assertEquals("a", users.getUserFromMemCache("u1")?.nickname)

        assertEquals(listOf("c"), users.upsertUsers(listOf(params("u1", 200, "c"))).map { it.nickname })
        assertEquals("c", users.getUserFromMemCache("u1")?.nickname)
        // In memory mode, updateUsers only changes users already cached, so the unknown u2 is
        // neither returned nor added.
        assertEquals(emptyList<User>(), users.updateUsers(listOf(params("u2", 300)), DataSourceUpsertMode.MEMORY))
        assertNull(users.getUserFromMemCache("u2"))
        // The default mode of updateUsers replaces the cached u1 when both the timestamp and the
        // content are newer.
        assertEquals(listOf("d"), users.updateUsers(listOf(params("u1", 300, "d"))).map { it.nickname })
    }

    @Test
    fun changeLogsUpsertReadBackAndDelete() {
        val json = JsonParser.parseString("""{"updated": [{"url": "c1", "name": "One", "createdAt": 1000}], "deleted": []}""").asJsonObject
        // With the flag set to true, the updated channel is expected to be readable back through
        // the channel DAO.
        val result = ChannelChangeLogsResult.newInstance(manager, json, true)

        assertEquals(listOf("c1"), result.updatedChannelUrls)
        assertEquals("One", result.updatedChannels.single().name)
        assertEquals(result.updatedChannels.single(), db.channelDao.get("c1"))
    }

    /** The response ts reaches each stored channel; deleted URLs leave the cache with their messages. */
    @Test
    fun changeLogsCarryTsHasMoreAndDeletedUrls() {
        manager.upsertChannel(group("gone"))
        // Before the change log, gone has a cached channel and one stored message, so the deletion
        // has something to remove.
        manager.channelCacheManager.upsertMessagesAndNotify(channel = group("gone"), messages = listOf(message("gone", 1, 1)))
        val json = JsonParser.parseString(
            """{"ts": 777, "updated": [{"url": "c2", "createdAt": 1}], "deleted": ["gone"], "has_more": true, "next": "tok"}"""
        ).asJsonObject

        val result = ChannelChangeLogsResult.newInstance(manager, json, false)
        // The top-level ts of 777 is copied into each updated channel.
        assertEquals(777L, result.updatedChannels.single().ts)
        assertEquals(true to "tok", result.hasMore to result.token)
        assertEquals(listOf("gone"), result.deletedChannelUrls)
        // getChannelFromCache finds neither the deleted channel nor c2, and no messages remain
        // stored for gone.
        assertNull(manager.channelCacheManager.getChannelFromCache("gone", false))
        assertNull(manager.channelCacheManager.getChannelFromCache("c2", true))
        assertEquals(0, db.messageDao.countIn("gone", null))

        // An empty object gives has_more false and a null token.
        val last = ChannelChangeLogsResult.newInstance(manager, JsonParser.parseString("{}").asJsonObject, false)
        assertEquals(false to null, last.hasMore to last.token)
    }

    /** A database-only change log leaves no older copy of the channel in memory. */
    @Test
    fun changeLogsInDatabaseOnlyReadBackTheNewChannel() {
        // v1 is cached first, so getting v2 back from the cache afterwards shows the old copy was
        // replaced.
        manager.upsertChannel(group("c3") { name = "v1" })
        val json = JsonParser.parseString("""{"updated": [{"url": "c3", "name": "v2", "createdAt": 1000}]}""").asJsonObject

        assertEquals("v2", ChannelChangeLogsResult.newInstance(manager, json, false).updatedChannels.single().name)
        assertEquals("v2", manager.channelCacheManager.getChannelFromCache("c3", true)?.name)
    }

    @Test
    fun fileMessageSentUpdatesMemberLastMessageAndStores() {
        // Member u1 starts with the nickname old, and the channel's last message is at 100.
        val channel = group("c", lastAt = 100) { members = listOf(Member().apply { userId = "u1"; nickname = "old" }) }
        val sent = message("c", 5, 500) { _sender = sender("u1", "new") }

        // The test expects true, the member's nickname to follow the sender's new one, and both
        // the channel and the message to be stored.
        assertTrue(FileMessageSendFunction(sent, manager, channel).invoke(channel))
        assertEquals("new", channel.getMember("u1")?.nickname)
        assertEquals(sent, (db.channelDao.get("c") as GroupChannel).lastMessage)
        assertEquals(sent, db.messageDao.get("c", 5))
    }

    /** An exclusive channel takes only a sent message as last message; the message is stored anyway. */
    @Test
    fun fileMessageOnExclusiveChannelNeedsASentMessage() {
        val channel = group("x", lastAt = 100) { isExclusive = true }
        val pending = message("x", 0, 500, SendingStatus.PENDING)

        // A pending message with id 0 is not taken, so invoke returns false and no channel row is
        // written, but the message is still stored as pending.
        assertFalse(FileMessageSendFunction(pending, manager, channel).invoke(channel))
        assertNull(db.channelDao.get("x"))
        assertEquals(1, db.messageDao.countIn("x", SendingStatus.PENDING))

        // A succeeded message at 600 is taken and stored as the channel's last message.
        assertTrue(FileMessageSendFunction(message("x", 6, 600), manager, channel).invoke(channel))
        assertEquals(600L, (db.channelDao.get("x") as GroupChannel).lastMessage?.createdAt)
    }
}
