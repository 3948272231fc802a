/*
 * Tests the channel DAO of the encrypted database: storing and deleting channels, filtering with
 * GroupChannelListQuery, keyset paging, and resetting last messages. Channels come from the group
 * fixture. Results are checked through the DAO and, where a raw column matters, through a plain
 * second connection to the same file. The filter test runs every query both through loadChannels
 * and through applyTo on a plain Android SQLiteQueryBuilder, so the two builders must return the
 * same rows.
 */
package com.sendbird.android.internal.channel

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.channel.OpenChannel
import com.sendbird.android.channel.SuperChannelFilter
import com.sendbird.android.channel.query.GroupChannelListQuery
import com.sendbird.android.channel.query.GroupChannelListQueryOrder
import com.sendbird.android.channel.query.MyMemberStateFilter
import com.sendbird.android.channel.query.PublicChannelFilter
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.internal.RecordingHandler
import com.sendbird.android.internal.caching.loadFrom
import com.sendbird.android.internal.group
import com.sendbird.android.internal.longs
import com.sendbird.android.internal.message.MessageChunk
import com.sendbird.android.internal.newDb
import com.sendbird.android.internal.rawDb
import com.sendbird.android.user.MemberState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.database.sqlite.SQLiteQueryBuilder as AndroidQueryBuilder

@RunWith(RobolectricTestRunner::class)
class ChannelDaoTest {
    private val handler = RecordingHandler()
    private val dao = newDb(handler).channelDao

    private fun List<BaseChannel>.urls() = map { it.url }

    @Test
    fun channelCacheStoresReadsAndDeletes() {
        // A last message, a custom type and a message chunk, so the stored data must keep the
        // chunk.
        val a = group("a", lastAt = 500) { customType = "t1"; messageChunk = MessageChunk(10, 20, true) }
        val rowId = dao.upsert(a)
        // A positive row id marks an insert.
        assertTrue(rowId > 0)
        a.isFrozen = true
        // Upserting the same URL again returns the same row id, so the row is updated in place.
        assertEquals(rowId, dao.upsert(a))
        assertEquals(a, dao.get("a"))
        assertEquals(MessageChunk(10, 20, true), (dao.get("a") as GroupChannel).messageChunk)
        // An open channel gives 0 and, as the count of 3 shows, is not stored.
        assertEquals(0L, dao.upsert(OpenChannel().apply { url = "open" }))
        assertTrue(dao.upsertAll(listOf(group("b", lastAt = 400), group("c", lastAt = 300) { customType = "t2" })))

        assertEquals(3, dao.count())
        assertTrue(dao.hasChannel("b"))
        assertEquals(listOf("a" to "t1"), dao.loadChannelUrls(listOf("t1")))
        // global matches every stored channel whatever its custom type.
        assertEquals(3, dao.loadChannelUrls(listOf("global")).size)
        // The default query returns a, b, c, newest last message first: 500, 400, 300.
        assertEquals(listOf("a", "b", "c"), dao.loadChannels(GroupChannelListQuery()).urls())
        // The test does not rely on any order from fetchAll, hence the sort.
        assertEquals(listOf("a", "b", "c"), dao.fetchAll().urls().sorted())

        assertEquals(1, dao.delete("b"))
        // b is already gone, so only c is counted.
        assertEquals(1, dao.deleteAll(listOf("b", "c")))
        assertFalse(dao.hasChannel("c"))
        dao.clear()
        assertNull(dao.get("a"))
    }

    /** Every filter through both builders: the cipher one via loadChannels, the plain one by hand. */
    @Test
    fun applyToFiltersTheSameOnBothBuilders() {
        dao.upsertAll(listOf(
            group("a", 1000, 5000) { customType = "news-1"; name = "Alpha"; isSuper = true; isPublic = true; myMemberState = MemberState.JOINED },
            group("b", 2000, 4000) { customType = "news-2"; name = "beta"; isFrozen = true; myMemberState = MemberState.INVITED },
            group("c", 3000, 6000) { customType = "chat"; name = "Gamma"; isBroadcast = true; isExclusive = true; myMemberState = MemberState.JOINED },
            group("d", 4000, 7000) { name = "Delta"; myMemberState = MemberState.JOINED },
            group("e", 5000) { customType = "news-3"; name = "Epsilon" },
        ))
        val raw = rawDb(handler)
        // Rebuilds the filtering by hand: applyTo adds the query's clauses after the group-type
        // condition, and the URLs are collected into a set so order is not compared.
        fun plain(query: GroupChannelListQuery) = AndroidQueryBuilder().apply {
            tables = "sendbird_channel_table"
            appendWhere("channel_type = 'group'")
            query.applyTo(this)
        }.query(raw, arrayOf("channel_url"), null, null, null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }.toSet()
        }

        // Expected URLs for each query. The default drops e, which has no last message.
        // includeEmpty with includeFrozen false keeps e and drops the frozen b. createdAfter 2000
        // with createdBefore 3000 keeps b and c, so both bounds are inclusive. The name filter ta
        // matches beta and Delta. The prefix news yields only a and b, because e is empty.
        mapOf(
            GroupChannelListQuery() to "abcd",
            GroupChannelListQuery(includeEmpty = true, includeFrozen = false) to "acde",
            GroupChannelListQuery(superChannelFilter = SuperChannelFilter.SUPER_CHANNEL_ONLY) to "a",
            GroupChannelListQuery(superChannelFilter = SuperChannelFilter.BROADCAST_CHANNEL_ONLY) to "c",
            GroupChannelListQuery(superChannelFilter = SuperChannelFilter.EXCLUSIVE_CHANNEL_ONLY) to "c",
            GroupChannelListQuery(superChannelFilter = SuperChannelFilter.NONSUPER_CHANNEL_ONLY) to "bcd",
            GroupChannelListQuery(publicChannelFilter = PublicChannelFilter.PUBLIC) to "a",
            GroupChannelListQuery(publicChannelFilter = PublicChannelFilter.PRIVATE) to "bcd",
            GroupChannelListQuery(channelUrlsFilter = listOf("a", "d", "e")) to "ad",
            GroupChannelListQuery(customTypeStartsWithFilter = "news") to "ab",
            GroupChannelListQuery(createdAfter = 2000, createdBefore = 3000) to "bc",
            GroupChannelListQuery(customTypesFilter = listOf("chat", "news-1")) to "ac",
            GroupChannelListQuery(channelNameContainsFilter = "ta") to "bd",
            GroupChannelListQuery(myMemberStateFilter = MyMemberStateFilter.INVITED_BY_FRIEND) to "b",
            GroupChannelListQuery(myMemberStateFilter = MyMemberStateFilter.JOINED) to "acd",
        ).forEach { (query, expected) ->
            val urls = expected.map { "$it" }.toSet()
            // The query's string form labels the failing case.
            assertEquals("$query", urls, dao.loadChannels(query).urls().toSet())
            assertEquals("$query", urls, plain(query))
        }

        // Equal createdAfter and createdBefore bounds make both builders throw with code 400111.
        val wrong = GroupChannelListQuery(createdAfter = 100, createdBefore = 100)
        assertEquals(400111, assertThrows(SendbirdException::class.java) { dao.loadChannels(wrong) }.code)
        assertEquals(400111, assertThrows(SendbirdException::class.java) { plain(wrong) }.code)
    }

    /** Ties on the order column are broken by rowid, so no row is skipped or repeated. */
    @Test
    fun keysetPagingWalksAllPages() {
        val byTime = GroupChannelListQuery(order = GroupChannelListQueryOrder.LATEST_LAST_MESSAGE, limit = 2)
        val byName = GroupChannelListQuery(order = GroupChannelListQueryOrder.CHANNEL_NAME_ALPHABETICAL, limit = 2)
        // p2, p3 and p4 share lastAt 800, and p2 and p4 share the name Amy, so both orders meet
        // ties.
        dao.upsertAll(listOf(
            group("p1", lastAt = 900) { name = "Bob" },
            group("p2", lastAt = 800) { name = "Amy" },
            group("p3", lastAt = 800) { name = "Cat" },
            group("p4", lastAt = 800) { name = "Amy" },
            group("p5", lastAt = 700) { name = "Dan" },
        ))
        // Each page starts after the last channel of the page before it, via loadFrom, until an
        // empty page comes back; that empty page is kept in the result.
        fun pages(query: GroupChannelListQuery): List<List<String>> {
            var page = dao.loadChannels(query)
            val all = mutableListOf(page.urls())
            while (page.isNotEmpty()) {
                page = dao.loadChannels(query, page.last().loadFrom(query))
                all += page.urls()
            }
            return all
        }
        // The first page boundary falls inside the 800 tie, between p2 and p3, and the next page
        // starts at p3 without repeating p2.
        assertEquals(listOf(listOf("p1", "p2"), listOf("p3", "p4"), listOf("p5"), emptyList()), pages(byTime))
        // Alphabetical order is Amy, Amy, Bob, Cat, Dan, and the Amy tie comes out as p2 before
        // p4.
        assertEquals(listOf(listOf("p2", "p4"), listOf("p1", "p3"), listOf("p5"), emptyList()), pages(byName))
    }

    /** A listed type resets at its own offset and "global" at its offset for every type. */
    @Test
    fun resetLastMessageByCustomTypeAndGlobal() {
        // All four are created at 9000 ms, with last messages at 40, 60, 40 and 70; w has no
        // custom type.
        dao.upsertAll(listOf(
            group("x", 9_000, 40) { customType = "a" },
            group("y", 9_000, 60) { customType = "a" },
            group("z", 9_000, 40) { customType = "b" },
            group("w", 9_000, 70),
        ))
        // The default includeEmpty false lists only channels that still have a last message.
        val withLastMessage = GroupChannelListQuery(order = GroupChannelListQueryOrder.CHRONOLOGICAL)
        // With a at 50, x at 40 is reset and y at 60 is kept; z and w are not of type a, so they
        // are untouched.
        dao.resetLastMessage(mapOf("a" to 50))
        assertEquals(setOf("y", "z", "w"), dao.loadChannels(withLastMessage).urls().toSet())
        // a at 65 now resets y at 60, and global at 45 resets z at 40; w at 70 stays.
        dao.resetLastMessage(mapOf("a" to 65, "global" to 45))
        assertEquals(listOf("w"), dao.loadChannels(withLastMessage).urls())
        // Reset rows keep a seconds timestamp from created_at.
        assertEquals(listOf(9L, 9L, 9L), rawDb(handler).longs("SELECT last_message_ts FROM sendbird_channel_table WHERE channel_url != 'w'"))
    }

    /** A reset channel comes back without its last message, so paging goes on from created_at. */
    @Test
    fun resetChannelsReadBackWithoutLastMessage() {
        // Created at 1000, 3000 and 2000 ms, with last messages at 40, 60 and 70, all below the
        // global offset of 100.
        dao.upsertAll(listOf(group("x", 1_000, 40), group("y", 3_000, 60), group("z", 2_000, 70)))
        dao.resetLastMessage(mapOf("global" to 100))
        assertNull((dao.get("x") as GroupChannel).lastMessage)
        // includeEmpty is needed because every channel is now empty; limit 1 makes each page a
        // single channel.
        val query = GroupChannelListQuery(includeEmpty = true, order = GroupChannelListQueryOrder.LATEST_LAST_MESSAGE, limit = 1)
        val first = dao.loadChannels(query).single()
        // After the reset, last_message_ts comes from created_at in seconds (x 1, y 3, z 2), so
        // the first page is y and the next one continues with z.
        assertEquals(listOf("z"), dao.loadChannels(query, first.loadFrom(query)).urls())
    }
}
