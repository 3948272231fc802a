package com.sendbird.android.internal.caching.db

import android.database.DatabaseUtils

/**
 * Base of the DAOs on Android's unencrypted SQLite; only its companion is used so far.
 */
internal abstract class ContentProvider {
    /**
     * Each element, null included, is turned into text first, so null becomes the literal 'null';
     * an empty list gives ().
     */
    companion object {
        /**
         * A parenthesized list of escaped SQL literals for an IN clause, e.g. ('a', 'b').
         */
        fun toQueryString(list: List<Any?>): String =
            list.joinToString(", ", "(", ")") { DatabaseUtils.sqlEscapeString("$it") }
    }
}
