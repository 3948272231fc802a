package com.sendbird.android.internal.caching

import android.content.Context
import com.sendbird.android.auth.pref.LocalCachePrefs
import com.sendbird.android.internal.caching.db.BaseChannelDao
import com.sendbird.android.internal.caching.db.MessageDao
import com.sendbird.android.internal.caching.db.UserDao
import com.sendbird.android.internal.channel.SqlcipherBaseChannelDaoImpl
import com.sendbird.android.internal.handler.DBInitHandler
import com.sendbird.android.internal.message.SqlcipherMessageDaoImpl
import com.sendbird.android.internal.user.SqlcipherUserDaoImpl

/**
 * The cache database and its three DAOs.
 */
internal interface DB {
    val channelDao: BaseChannelDao
    val messageDao: MessageDao
    val userDao: UserDao
}

/**
 * Opens (creating or upgrading) the SQLCipher database named by [handler] with [password]. It is
 * the first to take the Android context, so it also starts LocalCachePrefs and waits for its load,
 * as an upgrade clears channel sync data there.
 */
internal class SqlcipherDB(context: Context, handler: DBInitHandler, password: String) : DB {
    init {
        LocalCachePrefs.init(context)
        // Polls every 1 ms with no time limit, blocking the constructing thread; it has to finish
        // before the helper below opens and may upgrade the database.
        while (LocalCachePrefs.preferences == null) Thread.sleep(1)
    }

    private val helper = SqlcipherDatabaseHelper(context, handler, password, 0, null, null, false)
    private val writer = helper.writableDatabase
    private val reader = helper.readableDatabase

    /**
     * All three DAOs share the same writer and reader handles.
     */
    override val channelDao: BaseChannelDao = SqlcipherBaseChannelDaoImpl(writer, reader)
    override val messageDao: MessageDao = SqlcipherMessageDaoImpl(writer, reader)
    override val userDao: UserDao = SqlcipherUserDaoImpl(writer, reader)
}
