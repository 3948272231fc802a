package com.sendbird.android.internal.handler

/**
 * Names the cache database and its version, and is told when the database helper creates,
 * upgrades or opens it.
 */
internal interface DBInitHandler {
    val dbName: String
    val dbVersion: Int
    fun onCreate()
    fun onUpgrade(oldVersion: Int, newVersion: Int)
    fun onOpened()
}
