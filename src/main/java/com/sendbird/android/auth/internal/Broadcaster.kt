/*
 * Keeps listeners in a string-keyed map and synchronizes on that map for every change, so
 * subscribe, unsubscribe, clear and broadcast can run from different threads. A listener
 * subscribed without a key is stored under its identity hash code, which lets
 * unsubscribe(listener) find the same entry. Internal entries survive a clear unless clearInternal
 * is true.
 */
package com.sendbird.android.auth.internal

internal open class Broadcaster<T> : Publisher<T> {

    val listeners = mutableMapOf<String, ListenerHolder<T>>()

    val count: Int
        get() = listeners.size

    override fun clearAllSubscription(clearInternal: Boolean): List<Triple<String, T, Boolean>> {
        return synchronized(listeners) {
            if (clearInternal) {
                listeners.toList().also { listeners.clear() }
            } else {
                // filterValues builds a separate map, so removing entries from listeners while
                // walking it does not disturb the iteration.
                listeners.filterValues { !it.isInternal }.toList().onEach {
                    listeners.remove(it.first)
                }
            }
        }.map {
            Triple(it.first, it.second.listener, it.second.isInternal)
        }
    }

    open fun broadcast(block: (T) -> Unit) {
        // Listeners are copied under the lock and called outside it, so a block may subscribe or
        // unsubscribe without changing the list being walked.
        synchronized(listeners) { listeners.values.toList() }.forEach {
            block(it.listener)
        }
    }

    override fun subscribe(listener: T) {
        subscribe(
            System.identityHashCode(listener).toString(),
            listener
        )
    }

    override fun subscribe(key: String, listener: T, isInternal: Boolean) {
        synchronized(listeners) {
            listeners[key] = ListenerHolder(listener, isInternal)
        }
    }

    override fun unsubscribe(listener: T): T? {
        return synchronized(listeners) {
            listeners.remove(
                System.identityHashCode(listener).toString()
            )?.listener
        }
    }

    override fun unsubscribe(key: String): T? {
        return synchronized(listeners) {
            listeners.remove(key)?.listener
        }
    }
}
