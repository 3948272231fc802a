package com.sendbird.android.auth.network.session

import com.sendbird.android.auth.SendbirdAuthContext
import com.sendbird.android.auth.SessionInterface
import com.sendbird.android.auth.constant.Service
import com.sendbird.android.auth.internal.utils.Response
import com.sendbird.android.auth.internal.utils.getStringOrNull
import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.RequestQueue
import com.sendbird.android.auth.network.commands.api.connection.RefreshSessionKeyRequest
import com.sendbird.android.exception.SendbirdException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the session key and renews it with RefreshSessionKeyRequest; the result goes to the
 * request queue's ConnectionStateManager.
 */
internal class SessionManager(
    private val context: SendbirdAuthContext,
    private val requestQueue: RequestQueue,
) : SessionInterface {
    @Volatile
    override var sessionKey: String? = null

    override val hasSessionKey: Boolean
        get() = !sessionKey.isNullOrEmpty()

    private val refreshing = AtomicBoolean(false)

    /**
     * One refresh at a time; a call while one runs is dropped.
     */
    override fun refreshSession(code: Int) {
        if (!refreshing.compareAndSet(false, true)) return
        val csm = requestQueue.connectionStateManager
        Logger.d("refreshSession(code: $code) for ${csm.userId}")
        val request = RefreshSessionKeyRequest(
            appId = context.appId,
            authToken = csm.connectionManagerData.authToken,
            services = listOf(Service.CHAT),
            expiringSession = false,
            currentUserId = csm.userId,
        )
        requestQueue.send(request) { response ->
            refreshing.set(false)
            val key = (response as? Response.Success)?.value?.getStringOrNull("key")
            if (key != null) {
                sessionKey = key
                csm.onSessionRefreshed()
            } else {
                csm.onSessionRefreshError(
                    (response as? Response.Failure)?.e ?: SendbirdException("No session key in the answer.", 800130)
                )
            }
        }
    }
}
