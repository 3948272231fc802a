package com.sendbird.android.auth

import com.google.gson.JsonObject
import com.sendbird.android.auth.handler.AuthConnectionHandler
import com.sendbird.android.auth.internal.Broadcaster
import com.sendbird.android.auth.internal.utils.Seconds
import com.sendbird.android.auth.user.AuthUser
import kotlin.math.min
import kotlin.math.pow

/**
 * Settings and state of the SDK that the connection layer reads.
 */
internal class SendbirdAuthContext(
    val appId: String,
    val mainSdkVersion: String,
    val osVersion: String,
    val appVersion: String? = null,
    val authOptions: AuthOptions = AuthOptions(),
    var useLocalCache: Boolean = false,
    var useDnsFallback: Boolean = false,
    var compressionType: CompressionType = CompressionType.NONE,
    /**
     * Reconnect when the network comes back while disconnected.
     */
    var networkAwarenessReconnection: Boolean = true,
) {
    /**
     * Volatile, so a write on one thread is seen by readers on others without a lock.
     */
    @Volatile
    var connectionConfig: ConnectionConfig = ConnectionConfig()

    @Volatile
    var currentUser: AuthUser? = null

    /**
     * False while the app is in the background.
     */
    @Volatile
    var isActive: Boolean = true

    @Volatile
    var isWebSocketConnected: Boolean = false
        /**
         * Written only through setWebSocketConnected.
         */
        private set

    val connectionHandlerBroadcaster = Broadcaster<AuthConnectionHandler>()

    fun isNetworkAwarenessReconnection() = networkAwarenessReconnection

    fun setWebSocketConnected(connected: Boolean) {
        isWebSocketConnected = connected
    }
}

/**
 * Used by RequestQueueImpl as OkHttp connect and read timeouts; wsResponseTimeoutSec also bounds
 * how long a socket command waits for its answer.
 */
internal data class AuthOptions(
    val connectionTimeout: Seconds = Seconds(10),
    val wsResponseTimeoutSec: Seconds = Seconds(10),
)

/**
 * Compression that the socket asks the server for (query parameter pmce).
 */
internal enum class CompressionType(val code: Int) {
    NONE(0),
    GZIP(1),
}

/**
 * Connection settings; the server sends them in LOGI. Durations are milliseconds.
 */
internal data class ConnectionConfig(
    val pingInterval: Long = 15_000L,
    val pongTimeout: Long = 5_000L,
    /**
     * How long the socket stays open after the app went to the background.
     */
    val bcDuration: Long = 0L,
    /**
     * -1: no limit.
     */
    val maxRetryCount: Int = -1,
    val retryInterval: Long = 3_000L,
    val retryMultiplier: Double = 2.0,
    val maxRetryInterval: Long = 30_000L,
) {
    /**
     * The first attempt (retryCount 0) starts at once; then interval * multiplier^(retryCount - 1),
     * at most maxRetryInterval.
     */
    fun getRetryDelayMillis(retryCount: Int): Long =
        if (retryCount <= 0) 0L else min(retryInterval * retryMultiplier.pow(retryCount - 1), maxRetryInterval.toDouble()).toLong()

    companion object {
        /**
         * Reads the config of a LOGI body; seconds on the wire, missing values keep the defaults.
         */
        fun fromLogi(json: JsonObject): ConnectionConfig {
            // Each missing or unreadable value falls back to the same constructor default.
            val defaults = ConnectionConfig()
            // Seconds to milliseconds, e.g. 1.5 becomes 1500. A missing key, JSON null, object or
            // array keeps the default.
            fun millis(obj: JsonObject?, key: String, default: Long) =
                obj?.get(key)?.takeIf { it.isJsonPrimitive }?.let { (it.asDouble * 1000).toLong() } ?: default
            // Without a "reconnect" object, all four retry settings keep their defaults.
            val reconnect = json.get("reconnect")?.takeIf { it.isJsonObject }?.asJsonObject
            return ConnectionConfig(
                pingInterval = millis(json, "ping_interval", defaults.pingInterval),
                pongTimeout = millis(json, "pong_timeout", defaults.pongTimeout),
                bcDuration = millis(json, "bc_duration", defaults.bcDuration),
                maxRetryCount = reconnect?.get("retry_cnt")?.asInt ?: defaults.maxRetryCount,
                retryInterval = millis(reconnect, "interval", defaults.retryInterval),
                retryMultiplier = reconnect?.get("mul")?.asDouble ?: defaults.retryMultiplier,
                maxRetryInterval = millis(reconnect, "max_interval", defaults.maxRetryInterval),
            )
        }
    }
}
