/*
 * Gives the SQLCipher DAOs a shared base. Subclasses name their table and map rows to entities and
 * back, while thin wrappers run query, delete, insert, update and count on the two handles. Reads
 * go to reader and writes to writer, so a transaction begun on writer, as cipherTransaction does,
 * covers the wrapped writes.
 */
package com.sendbird.android.internal.caching.db

import android.content.ContentValues
import android.database.Cursor
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * Base of the DAOs on the SQLCipher database: reads go to [reader], writes to [writer].
 */
internal abstract class SqlcipherContentProvider<T>(
    protected val writer: SQLiteDatabase,
    protected val reader: SQLiteDatabase,
) {
    /**
     * The wrappers take the table explicitly, so subclasses pass this, or a JOIN expression for
     * queries.
     */
    abstract val tableName: String

    /**
     * May give null for a row that yields no entity.
     */
    abstract fun cursorToEntity(cursor: Cursor): T?

    abstract fun toContentValues(content: T): ContentValues

    /**
     * [table] may also be a JOIN expression.
     */
    fun query(
        table: String,
        columns: Array<String>? = null,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        sortOrder: String? = null,
        limit: String? = null
    ): Cursor? = reader.query(table, columns, selection, selectionArgs, null, null, sortOrder, limit)

    /**
     * A null whereClause deletes every row, which clear() relies on.
     */
    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        writer.delete(table, whereClause, whereArgs)

    /**
     * Throws android.database.SQLException on a constraint clash.
     */
    fun insertOrThrow(table: String, values: ContentValues): Long = writer.insertOrThrow(table, null, values)

    /**
     * Rows changed, widened to Long; 0 when the WHERE matched nothing.
     */
    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Long =
        writer.update(table, values, whereClause, whereArgs).toLong()

    /**
     * whereClause and table are pasted into the SQL, so values must go in whereArgs as ?
     * placeholders; the cursor is closed by use.
     */
    fun count(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        reader.rawQuery("SELECT COUNT(*) FROM $table" + (whereClause?.let { " WHERE $it" } ?: ""), whereArgs)
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    companion object {
        /**
         * Builds the parenthesized IN list for selections.
         */
        fun toQueryString(list: List<Any?>): String = ContentProvider.toQueryString(list)
    }
}
