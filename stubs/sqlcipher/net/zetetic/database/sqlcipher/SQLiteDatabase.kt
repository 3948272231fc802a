// Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), which cannot load here. It
// hands every call on to android.database.sqlite; a password is accepted but not used for
// encryption.
package net.zetetic.database.sqlcipher

import android.content.ContentValues
import android.database.Cursor

/**
 * Wraps an Android database; each member calls the same-named Android member.
 */
class SQLiteDatabase internal constructor(internal val db: android.database.sqlite.SQLiteDatabase) {
    interface CursorFactory

    fun execSQL(sql: String) = db.execSQL(sql)

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = db.rawQuery(sql, selectionArgs)

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        db.delete(table, whereClause, whereArgs)

    fun insertOrThrow(table: String, nullColumnHack: String?, values: ContentValues): Long =
        db.insertOrThrow(table, nullColumnHack, values)

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        db.update(table, values, whereClause, whereArgs)

    fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String?
    ): Cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)

    fun disableWriteAheadLogging() = db.disableWriteAheadLogging()

    fun beginTransaction() = db.beginTransaction()

    fun setTransactionSuccessful() = db.setTransactionSuccessful()

    fun endTransaction() = db.endTransaction()
}
