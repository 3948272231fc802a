package com.sendbird.android.auth.stat

import com.google.gson.JsonObject
import com.sendbird.android.auth.internal.utils.Response
import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.RequestQueue
import com.sendbird.android.auth.network.commands.api.stat.UploadStatsRequest

/**
 * Uploads each stat it is handed with UploadStatsRequest. Stats whose upload failed stay pending
 * and go with the next upload.
 */
internal class StatCollectorManager(
    private val requestQueue: RequestQueue,
    private val deviceId: String,
) {
    private val pending = mutableListOf<JsonObject>()

    @Synchronized
    fun append(stat: DefaultStat) {
        // Each append uploads everything pending in one request, including stats from failed
        // uploads.
        pending.add(stat.toJson())
        val stats = pending.toList()
        // Cleared before sending, so a stat appended while this request runs isn't sent twice.
        pending.clear()
        requestQueue.send(UploadStatsRequest(deviceId, stats)) { response ->
            if (response is Response.Failure) {
                Logger.d("Stats upload failed: ${response.e}")
                // Put back at the front, so older stats stay ahead of ones appended since.
                synchronized(this) { pending.addAll(0, stats) }
            }
        }
    }
}
