/*
 * Keeps the session key and renews it: refreshSession and refresh start at most one
 * RefreshSessionKeyRequest at a time through the request queue. The answer either stores the new
 * key and calls onSessionRefreshed, or passes the error to onSessionRefreshError on the
 * ConnectionStateManager. Callers of one refresh share its CompletableFuture.
 */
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
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/**
 * Holds the session key and renews it with RefreshSessionKeyRequest; the result goes to the
 * request queue's ConnectionStateManager.
 */
internal class SessionManager(
    private val context: SendbirdAuthContext,
    private val requestQueue: RequestQueue,
) : SessionInterface {
    /**
     * Volatile so a key written in the response callback is seen by readers on other threads.
     */
    @Volatile
    override var sessionKey: String? = null

    override val hasSessionKey: Boolean
        get() = !sessionKey.isNullOrEmpty()

    /**
     * Non-null only while a request is in flight; read and written under this object's lock.
     */
    private var refreshing: CompletableFuture<SendbirdException?>? = null

    override fun refreshSession(code: Int) {
        // The future is dropped, because the outcome reaches the ConnectionStateManager either
        // way.
        refresh(code)
    }

    /**
     * One refresh at a time; a call while one runs gets that one. The future gives the refresh's
     * error, or null once the new key is stored.
     */
    @Synchronized
    fun refresh(code: Int): Future<SendbirdException?> {
        refreshing?.let { return it }
        val done = CompletableFuture<SendbirdException?>().also { refreshing = it }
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
            synchronized(this) { refreshing = null }
            val key = (response as? Response.Success)?.value?.getStringOrNull("key")
            if (key != null) {
                sessionKey = key
                csm.onSessionRefreshed()
                done.complete(null)
            } else {
                // A Success whose body has no "key" string ends up here as error 800130.
                val e = (response as? Response.Failure)?.e ?: SendbirdException("No session key in the answer.", 800130)
                csm.onSessionRefreshError(e)
                done.complete(e)
            }
        }
        return done
    }
}
