/*
 * Provides thread helpers: named daemon single-thread executors, submissions that drop work once
 * an executor is shut down, and a one-shot delayed task. Thread names take a process-wide counter
 * suffix, and daemon threads do not keep the JVM alive. Each TimeoutScheduler owns its scheduler
 * and shuts it down after its block has run or when stopped.
 */
package com.sendbird.android.auth.internal.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal object NamedExecutors {
    /**
     * The counter is shared by all factories, so executors named a and then b get threads a-1 and
     * b-2.
     */
    private val count = AtomicInteger()

    private fun threadFactory(name: String) = ThreadFactory { runnable ->
        Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
    }

    fun newSingleThreadExecutor(name: String): ExecutorService =
        Executors.newSingleThreadExecutor(threadFactory(name))

    fun newSingleThreadScheduledExecutor(name: String): ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(threadFactory(name))
}

/**
 * Runs [block] once on a thread of its own, named [name].
 */
internal fun NamedExecutors.submitOnce(name: String, block: () -> Unit): Future<*> =
    newSingleThreadExecutor(name).let { executor ->
        executor.submit(block).also { executor.shutdown() }
    }

/**
 * Queues [block] unless the executor has been shut down.
 */
internal fun ExecutorService.executeIfEnabled(block: () -> Unit) {
    // Checking first avoids an exception in the common case; the catch covers a shutdown that
    // lands between the check and execute.
    if (isShutdown) return
    try {
        execute(block)
    } catch (e: RejectedExecutionException) {
        // shut down meanwhile
    }
}

internal fun <T> ExecutorService.submitIfEnabled(block: () -> T): Future<T>? {
    // Returns null instead of a Future when the executor is shut down or rejects the task, so
    // callers must handle null.
    if (isShutdown) return null
    return try {
        submit<T>(block)
    } catch (e: RejectedExecutionException) {
        null
    }
}

/**
 * Runs [block] once after [timeout], unless stopped before.
 */
internal class TimeoutScheduler(
    private val name: String,
    private val timeout: Milliseconds,
    private val block: () -> Unit,
) {
    private val scheduler = NamedExecutors.newSingleThreadScheduledExecutor(name)
    private var future: ScheduledFuture<*>? = null

    @Synchronized
    fun once() {
        // Cancels a pending run without interrupting one in progress, so calling once() again
        // restarts the countdown from the full timeout.
        future?.cancel(false)
        future = scheduler.schedule({
            block()
            // The scheduler is shut down right after the block, so no further run is scheduled
            // after the first one fires.
            scheduler.shutdown()
        }, timeout.value, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun stop(mayInterruptIfRunning: Boolean) {
        future?.cancel(mayInterruptIfRunning)
        // Clearing the reference lets a later stop() do nothing more than shut down again.
        future = null
        scheduler.shutdown()
    }
}

/**
 * Returns wall-clock milliseconds since the epoch.
 */
internal fun getDeviceTimestamp(): Long = System.currentTimeMillis()
