package com.sendbird.android.auth.stat

import com.google.gson.JsonObject
import com.sendbird.android.auth.internal.utils.Response
import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.RequestQueue
import com.sendbird.android.auth.network.commands.api.stat.UploadStatsRequest

/**
 * Collects stats and uploads them with UploadStatsRequest once [minStatCount] are pending. Stats
 * whose upload failed stay pending for the next upload.
 */
internal class StatCollectorManager(
    private val requestQueue: RequestQueue,
    private val deviceId: String,
    private val minStatCount: Int = 1,
) {
    private val pending = mutableListOf<JsonObject>()

    @Synchronized
    fun append(stat: DefaultStat) {
        pending.add(stat.toJson())
        if (pending.size < minStatCount) return
        val stats = pending.toList()
        pending.clear()
        requestQueue.send(UploadStatsRequest(deviceId, stats)) { response ->
            if (response is Response.Failure) {
                Logger.d("Stats upload failed: ${response.e}")
                synchronized(this) { pending.addAll(0, stats) }
            }
        }
    }
}
