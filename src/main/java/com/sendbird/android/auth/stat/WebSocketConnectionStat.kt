/*
 * Records the outcome of one web-socket connection attempt as a WS_CONNECT stat. The Gson
 * annotations map the fields to snake_case keys and also accept the alternate camelCase names when
 * reading. toJson writes the same keys nested under "data".
 */
package com.sendbird.android.auth.stat

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.sendbird.android.auth.internal.utils.addIfNonNull

internal data class WebSocketConnectionStat(
    @SerializedName(value = "connection_id")
    val connectionId: String,
    @SerializedName(value = "host_url", alternate = ["hostUrl"])
    val hostUrl: String,
    @SerializedName(value = "success", alternate = ["isSucceeded"])
    val success: Boolean,
    @SerializedName(value = "latency")
    val webSocketOpenedLatency: Long,
    @SerializedName(value = "accum_trial")
    val accumulatedTrial: Int,
    @SerializedName(value = "logi_latency")
    val logiReceivedLatency: Long? = null,
    @SerializedName(value = "error_code", alternate = ["errorCode"])
    val errorCode: Int? = null,
    @SerializedName(value = "error_description", alternate = ["errorDescription"])
    val errorDescription: String? = null
) : DefaultStat(StatType.WS_CONNECT) {
    /**
     * The keys written here repeat the primary SerializedName values above, so changing one
     * without the other makes the toJson output differ from what Gson maps back into the fields.
     */
    override fun toJson() = super.toJson().apply {
        val data = JsonObject().apply {
            addProperty("connection_id", connectionId)
            addProperty("host_url", hostUrl)
            addProperty("success", success)
            addProperty("latency", webSocketOpenedLatency)
            addProperty("accum_trial", accumulatedTrial)
            // Only the three nullable fields go through addIfNonNull, while the five required
            // fields are written on every call.
            addIfNonNull("logi_latency", logiReceivedLatency)
            addIfNonNull("error_code", errorCode)
            addIfNonNull("error_description", errorDescription)
        }
        add("data", data)
    }
}
