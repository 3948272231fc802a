// Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), which cannot load here. It
// hands every call on to android.database.sqlite; a password is accepted but not used for
// encryption.
package net.zetetic.database.sqlcipher

import android.database.Cursor

/**
 * Wraps Android's SQLiteQueryBuilder; query returns null while [tables] is unset.
 */
class SQLiteQueryBuilder {
    private val builder = android.database.sqlite.SQLiteQueryBuilder()

    var tables: String?
        get() = builder.tables
        set(value) {
            builder.tables = value
        }

    fun appendWhere(inWhere: CharSequence) = builder.appendWhere(inWhere)

    fun appendWhereEscapeString(inWhere: String) = builder.appendWhereEscapeString(inWhere)

    fun query(
        db: SQLiteDatabase,
        projectionIn: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        sortOrder: String?,
        limit: String? = null
    ): Cursor? = builder.query(db.db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit)

    override fun toString(): String = builder.toString()
}
