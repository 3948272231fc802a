/*
 * Posts collected statistics for one device. The body pairs the device ID with the stats as a JSON
 * array. The class is open, and stats stays internal so other code in the module can read it.
 */
package com.sendbird.android.auth.network.commands.api.stat

import com.google.gson.JsonObject
import com.sendbird.android.auth.internal.utils.toJsonArray
import com.sendbird.android.auth.internal.utils.toRequestBody
import com.sendbird.android.auth.network.commands.PostRequest
import com.sendbird.android.auth.network.commands.api.AuthApi
import okhttp3.RequestBody

internal open class UploadStatsRequest(
    private val deviceId: String,
    internal val stats: Collection<JsonObject>,
) : PostRequest {
    /**
     * The URL is recomputed on each access rather than stored.
     */
    override val url: String
        get() = AuthApi.SDK_STATISTICS.url(true)
    override val isCurrentUserRequired: Boolean = false

    override val requestBody: RequestBody
        get() {
            val requestBodyJson = JsonObject().apply {
                addProperty("device_id", deviceId)
                // Every JsonObject in the collection becomes one element of log_entries, in
                // iteration order.
                add("log_entries", stats.toJsonArray())
            }
            return requestBodyJson.toRequestBody()
        }
}
