package com.sendbird.android.auth.network.client

import com.sendbird.android.auth.SendbirdAuthContext
import com.sendbird.android.auth.internal.utils.NamedExecutors
import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.commands.CommandType
import com.sendbird.android.auth.network.commands.ws.SendSBCommand
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.exception.SendbirdPongTimedOutException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Sends PING every [pingInterval] ms. When nothing arrives (see [onActive]) within [pongTimeout] ms
 * of a PING, [onTimeout] gets a SendbirdPongTimedOutException and the pinger stops. The interval is
 * read at each start and the timeout at each PING, so a connection uses the config of its own LOGI.
 */
internal class Pinger(
    private val context: SendbirdAuthContext,
    private val pingInterval: () -> Long,
    private val pongTimeout: () -> Long,
    private val send: (SendSBCommand) -> Unit,
    private val onTimeout: (SendbirdException) -> Unit,
) {
    /**
     * One thread runs both the ping task and the pong timer, so ping() and timedOut() never run at
     * once.
     */
    private val scheduler = NamedExecutors.newSingleThreadScheduledExecutor("pinger")
    private var pingTask: ScheduledFuture<*>? = null
    private var pongTimer: ScheduledFuture<*>? = null

    @Synchronized
    fun start() {
        // Stops first so that a second start never leaves an earlier task or timer running.
        stop()
        val interval = pingInterval()
        Logger.d("Pinger start (interval: $interval, pongTimeout: ${pongTimeout()}, active: ${context.isActive})")
        // The first PING goes one interval after start, then one interval after each run ends. For
        // example, 15000 gives PINGs at about 15 s, 30 s and so on.
        pingTask = scheduler.scheduleWithFixedDelay({ ping() }, interval, interval, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun stop() {
        pingTask?.cancel(false)
        pingTask = null
        pongTimer?.cancel(false)
        pongTimer = null
    }

    /**
     * Data came in: the connection is alive.
     */
    @Synchronized
    fun onActive() {
        // cancel(false) doesn't interrupt a timer that has already fired; timedOut() checks
        // pongTimer under the lock instead.
        pongTimer?.cancel(false)
        pongTimer = null
    }

    @Synchronized
    private fun ping() {
        // A failed send still arms the timer, so a dead socket ends in a timeout instead of
        // pinging on.
        try {
            send(SendSBCommand(CommandType.PING))
        } catch (e: SendbirdException) {
            Logger.d("Pinger send failed: $e")
        }
        // Only the first unanswered PING arms the timer; later PINGs don't move the deadline back.
        if (pongTimer == null) {
            pongTimer = scheduler.schedule({ timedOut() }, pongTimeout(), TimeUnit.MILLISECONDS)
        }
    }

    private fun timedOut() {
        synchronized(this) {
            // onActive or stop may have cleared the timer after it fired but before this lock;
            // then nothing timed out.
            if (pongTimer == null) return
            stop()
        }
        // Called outside the lock, so the callback can stop or start this pinger from another
        // thread without blocking on it.
        onTimeout(SendbirdPongTimedOutException("No PONG within ${pongTimeout()} ms."))
    }
}
