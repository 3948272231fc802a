// Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), which cannot load here. It
// hands every call on to android.database.sqlite; the password is accepted but not used for
// encryption, and the error handler and hook are accepted and not called.
package net.zetetic.database.sqlcipher

import android.content.Context
import net.zetetic.database.DatabaseErrorHandler

/**
 * Opens the file through Android's SQLiteOpenHelper (same version and minimumSupportedVersion
 * handling) and passes its callbacks on with the wrapped database.
 */
abstract class SQLiteOpenHelper(
    context: Context?,
    name: String?,
    @Suppress("UNUSED_PARAMETER") password: String,
    @Suppress("UNUSED_PARAMETER") factory: SQLiteDatabase.CursorFactory?,
    version: Int,
    minimumSupportedVersion: Int,
    @Suppress("UNUSED_PARAMETER") errorHandler: DatabaseErrorHandler?,
    @Suppress("UNUSED_PARAMETER") databaseHook: SQLiteDatabaseHook?,
    enableWriteAheadLogging: Boolean
) {
    private var wrapped: SQLiteDatabase? = null

    @Synchronized
    private fun wrap(db: android.database.sqlite.SQLiteDatabase): SQLiteDatabase =
        wrapped?.takeIf { it.db === db } ?: SQLiteDatabase(db).also { wrapped = it }

    private val helper = object : android.database.sqlite.SQLiteOpenHelper(context, name, null, version, minimumSupportedVersion, null) {
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onCreate(wrap(db))
        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(wrap(db), oldVersion, newVersion)
        override fun onConfigure(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onConfigure(wrap(db))
        override fun onOpen(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onOpen(wrap(db))
    }.apply { setWriteAheadLoggingEnabled(enableWriteAheadLogging) }

    val writableDatabase: SQLiteDatabase
        get() = wrap(helper.writableDatabase)

    val readableDatabase: SQLiteDatabase
        get() = wrap(helper.readableDatabase)

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    open fun onConfigure(db: SQLiteDatabase) {}

    open fun onOpen(db: SQLiteDatabase) {}
}
