/*
 * Shared fixtures for the cache tests. They provide a handler that records helper callbacks, a
 * factory that opens the encrypted database on the handler's file, a second plain connection to
 * that file, and builders for channels, messages, users and senders whose related fields are
 * filled in consistently. The process-wide counter gives every handler built with the default name
 * its own file, so two tests share a database only when they share a handler.
 */
package com.sendbird.android.internal

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.internal.caching.SqlcipherDB
import com.sendbird.android.internal.handler.DBInitHandler
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.SendingStatus
import com.sendbird.android.message.UserMessage
import com.sendbird.android.user.Sender
import com.sendbird.android.user.User
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicInteger

/**
 * Incremented once for each default handler name, across every test in the process.
 */
private val dbCount = AtomicInteger()

/** Records the helper's callbacks in order. */
internal class RecordingHandler(
    override val dbName: String = "cache-${dbCount.incrementAndGet()}.db",
    override val dbVersion: Int = 4008,
) : DBInitHandler {
    val events = mutableListOf<String>()
    override fun onCreate() { events += "create" }
    override fun onUpgrade(oldVersion: Int, newVersion: Int) { events += "upgrade $oldVersion->$newVersion" }
    override fun onOpened() { events += "open" }
}

internal val context: Application get() = RuntimeEnvironment.getApplication()

/**
 * Opens an SqlcipherDB on the handler's file with a fixed passphrase; the handler's event list
 * then shows whether the open created, upgraded or only opened the file.
 */
internal fun newDb(handler: RecordingHandler = RecordingHandler()) = SqlcipherDB(context, handler, "secret")

/** A second, plain connection to the same file, to read what the DAOs wrote. */
internal fun rawDb(handler: RecordingHandler): SQLiteDatabase =
    SQLiteDatabase.openDatabase(context.getDatabasePath(handler.dbName).path, null, SQLiteDatabase.OPEN_READWRITE)

/**
 * Reads column 0 of each row as a Long and keeps SQL NULL as null, so tests can tell a NULL apart
 * from 0.
 */
internal fun SQLiteDatabase.longs(sql: String): List<Long?> = rawQuery(sql, null).use { c ->
    buildList { while (c.moveToNext()) add(if (c.isNull(0)) null else c.getLong(0)) }
}

internal fun group(url: String, createdAt: Long = 1_000, lastAt: Long? = null, block: GroupChannel.() -> Unit = {}) =
    GroupChannel().apply {
        this.url = url
        name = url
        this.createdAt = createdAt
        // With lastAt, the last message has id and created time both equal to lastAt; without it
        // the channel has no last message.
        lastAt?.let { lastMessage = message(url, it, it) }
        // The block runs last so it can override any field set above.
        block()
    }

internal fun message(
    url: String,
    id: Long,
    createdAt: Long,
    status: SendingStatus = SendingStatus.SUCCEEDED,
    block: BaseMessage.() -> Unit = {}
) = UserMessage().apply {
    messageId = id
    // The request id is derived from the id, so two messages with the same id share a request id
    // unless the block changes it.
    requestId = "req-$id"
    channelUrl = url
    this.createdAt = createdAt
    sendingStatus = status
    message = "m$id"
    block()
}

internal fun user(id: String, nickname: String = id) = User().apply { userId = id; this.nickname = nickname }

internal fun sender(id: String, nickname: String) = Sender().apply { userId = id; this.nickname = nickname }
