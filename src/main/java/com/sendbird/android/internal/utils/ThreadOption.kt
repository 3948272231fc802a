package com.sendbird.android.internal.utils

import android.os.Handler
import android.os.Looper

/**
 * Where the app's handlers are called.
 */
internal enum class ThreadOption {
    UI_THREAD,
    NEW_THREAD,
    HANDLER,
}

internal object HandlerOptions {
    /**
     * Read on every dispatch, so a change applies to the next call.
     */
    @Volatile
    var threadOption: ThreadOption = ThreadOption.UI_THREAD

    /**
     * The handler used with [ThreadOption.HANDLER].
     */
    @Volatile
    var handler: Handler? = null
}

/**
 * Calls [block] with [handler] on the thread that HandlerOptions.threadOption selects.
 */
internal fun <T> runOnThreadOption(handler: T, block: (T) -> Unit) {
    val task = Runnable { block(handler) }
    when (HandlerOptions.threadOption) {
        // A new Handler for each call; the task is queued on the main thread and never runs
        // inline.
        ThreadOption.UI_THREAD -> Handler(Looper.getMainLooper()).post(task)
        ThreadOption.NEW_THREAD -> Thread(task).start()
        // With no handler set, the task runs at once on the calling thread.
        ThreadOption.HANDLER -> HandlerOptions.handler?.post(task) ?: task.run()
    }
}
