package com.sendbird.android.auth.internal

/**
 * Something that listeners subscribe to, by identity or by key.
 */
internal interface Publisher<T> {
    fun subscribe(listener: T)
    /**
     * A keyed subscription can be removed with unsubscribe(key), which returns its listener, or
     * null if none.
     */
    fun subscribe(key: String, listener: T, isInternal: Boolean = false)
    fun unsubscribe(listener: T): T?
    fun unsubscribe(key: String): T?
    fun clearAllSubscription(clearInternal: Boolean): List<Triple<String, T, Boolean>>
}

internal class ListenerHolder<T>(val listener: T, val isInternal: Boolean)
