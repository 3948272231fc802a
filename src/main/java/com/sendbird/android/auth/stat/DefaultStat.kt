/*
 * Defines stat entries: the base writes stat_type and ts, and the disconnect stat nests its code
 * and reason under "data". For example, code 1000 with reason "closed" gives stat_type
 * "ws:disconnect", the ts, and data {"error_code":1000,"error_description":"closed"}.
 */
package com.sendbird.android.auth.stat

import com.google.gson.JsonObject
import com.sendbird.android.auth.internal.utils.getDeviceTimestamp

internal enum class StatType(val value: String) {
    WS_CONNECT("ws:connect"),
    WS_DISCONNECT("ws:disconnect"),
}

/**
 * A stat entry: its type and when it was made; subclasses add a "data" object.
 */
internal abstract class DefaultStat(val statType: StatType) {
    /**
     * Taken once at construction, so toJson reports when the stat was made, not when it is sent.
     */
    val timestamp: Long = getDeviceTimestamp()

    open fun toJson(): JsonObject = JsonObject().apply {
        addProperty("stat_type", statType.value)
        addProperty("ts", timestamp)
    }
}

internal data class WebSocketDisconnectedStat(
    val disconnectCode: Int,
    val disconnectReason: String,
) : DefaultStat(StatType.WS_DISCONNECT) {
    override fun toJson() = super.toJson().apply {
        add("data", JsonObject().apply {
            addProperty("error_code", disconnectCode)
            addProperty("error_description", disconnectReason)
        })
    }
}
