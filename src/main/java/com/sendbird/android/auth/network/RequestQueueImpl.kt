/*
 * Routes the SDK's connection work. Connect, authenticate, disconnect and lifecycle calls go to
 * the current user's ConnectionStateManager. Websocket commands go through one
 * WebSocketClientImpl, and API requests run on a cached thread pool over OkHttp. Incoming frames
 * are parsed by the first command factory that accepts them: an ack with a waiting handler answers
 * it, LOGI goes to the state machine, and session expiry starts a refresh. The state machine
 * reports back through onConnectionCommand, which sets connectionState and wakes API requests
 * waiting on connectionLock. It also reports through saveLoginInfo and setUserInfoFromCache, which
 * set the current user, config and session key.
 */
package com.sendbird.android.auth.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sendbird.android.auth.AuthConnectionState
import com.sendbird.android.auth.SendbirdAuthContext
import com.sendbird.android.auth.internal.utils.NamedExecutors
import com.sendbird.android.auth.internal.utils.Response
import com.sendbird.android.auth.internal.utils.getStringOrNull
import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.client.ResponseHandler
import com.sendbird.android.auth.network.commands.ApiRequest
import com.sendbird.android.auth.network.commands.CommandFactory
import com.sendbird.android.auth.network.commands.CommandFactoryImpl
import com.sendbird.android.auth.network.commands.DeleteRequest
import com.sendbird.android.auth.network.commands.GetRequest
import com.sendbird.android.auth.network.commands.PatchRequest
import com.sendbird.android.auth.network.commands.PostRequest
import com.sendbird.android.auth.network.commands.PutRequest
import com.sendbird.android.auth.network.commands.api.auth.AuthenticateRequest
import com.sendbird.android.auth.network.commands.internal.ConnectedCommand
import com.sendbird.android.auth.network.commands.internal.ConnectingCommand
import com.sendbird.android.auth.network.commands.internal.ConnectionCommand
import com.sendbird.android.auth.network.commands.internal.ExternalDisconnectedCommand
import com.sendbird.android.auth.network.commands.internal.InternalDisconnectedCommand
import com.sendbird.android.auth.network.commands.internal.LogoutCommand
import com.sendbird.android.auth.network.commands.internal.ReconnectedCommand
import com.sendbird.android.auth.network.commands.internal.ReconnectingCommand
import com.sendbird.android.auth.network.commands.ws.ErrorCommand
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.commands.ws.LoginInfo
import com.sendbird.android.auth.network.commands.ws.ReceiveSBCommand
import com.sendbird.android.auth.network.commands.ws.SendSBCommand
import com.sendbird.android.auth.network.commands.ws.SessionExpiredCommand
import com.sendbird.android.auth.network.connection.ConnectionManagerData
import com.sendbird.android.auth.network.connection.ConnectionStateEventListener
import com.sendbird.android.auth.network.connection.ConnectionStateManager
import com.sendbird.android.auth.network.connection.LogoutReason
import com.sendbird.android.auth.network.session.SessionManager
import com.sendbird.android.auth.network.ws.ConnectRequestUrlParams
import com.sendbird.android.auth.network.ws.WebSocketClientEventListener
import com.sendbird.android.auth.network.ws.WebSocketClientImpl
import com.sendbird.android.auth.network.DnsLookUpResult
import com.sendbird.android.auth.stat.StatCollectorManager
import com.sendbird.android.auth.stat.WebSocketStatCollectorImpl
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.auth.user.UserCacheDelegate
import com.sendbird.android.auth.util.ERR_SESSION_KEY_EXPIRED
import com.sendbird.android.auth.util.isClearUserDataErrorCode
import com.sendbird.android.auth.util.isSessionRelatedError
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.exception.SendbirdNetworkException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * The connection layer's start: owns the websocket client, the state machine of the current user,
 * the command factories and the session. Frames go through the factories to the state machine or
 * to the command that waits for them; API requests go over OkHttp to the API host.
 */
internal class RequestQueueImpl(
    private val context: SendbirdAuthContext,
    @Volatile private var apiHost: String? = null,
    deviceId: String = UUID.randomUUID().toString(),
) : RequestQueue, ConnectionStateEventListener, UserCacheDelegate {
    /**
     * One socket client is shared by every state machine this queue creates; frameRouter is
     * subscribed to it once in init.
     */
    private val wsClient = WebSocketClientImpl(context)
    override val sessionManager = SessionManager(context, this)
    private val statCollector = WebSocketStatCollectorImpl(StatCollectorManager(this, deviceId))
    /**
     * Copy-on-write, so route() can iterate while addCommandFactory adds; factories are tried in
     * order, so the built-in one gets first pick.
     */
    private val commandFactories = CopyOnWriteArrayList<CommandFactory>(listOf(CommandFactoryImpl(context)))
    /**
     * Holds pending websocket requests by req_id. An entry leaves when its answer arrives in
     * route(), when the ack timer fires, or when sending fails. Whichever remove() gets the entry
     * is the only one that calls the handler.
     */
    private val ackHandlers = ConcurrentHashMap<String, ResponseHandler<ReceiveSBCommand>>()
    /**
     * Holds API futures by request id, only while they run, for cancelRequest and
     * isApiRequestedRequestId.
     */
    private val apiRequests = ConcurrentHashMap<String, Future<Response<JsonObject?>>>()
    /**
     * A cached pool gives each concurrent request its own thread, so one waiting in
     * awaitConnection does not hold up the others.
     */
    private val apiExecutor = Executors.newCachedThreadPool { Thread(it, "rq-api").apply { isDaemon = true } }
    private val ackTimer = NamedExecutors.newSingleThreadScheduledExecutor("rq-ack")
    /**
     * Lazy, so the connect and read timeouts are read from authOptions when the first request
     * runs.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(context.authOptions.connectionTimeout.value, TimeUnit.SECONDS)
            .readTimeout(context.authOptions.wsResponseTimeoutSec.value, TimeUnit.SECONDS)
            .build()
    }
    /**
     * The monitor that awaitConnection waits on and onConnectionCommand notifies.
     */
    private val connectionLock = Object()

    @Volatile
    private var userFromCache: AuthUser? = null

    @Volatile
    private var handleLogout: () -> Unit = {}

    @Volatile
    override var connectionState: AuthConnectionState = AuthConnectionState.CLOSED
        private set

    /**
     * The state machine of the user of the last connect or authenticate; one for another user
     * replaces it.
     */
    @Volatile
    override var connectionStateManager: ConnectionStateManager = newConnectionStateManager("", ConnectionManagerData(null, ""))
        private set

    /**
     * The initial state machine has an empty user id, which this reports as null.
     */
    override val connectionStateManagerUserId: String?
        get() = connectionStateManager.userId.ifEmpty { null }

    /**
     * Only payloads are acted on here; this listener ignores open, close and error events.
     */
    private val frameRouter = object : WebSocketClientEventListener {
        override fun onOpened(webSocketId: String, dnsLookUpResult: DnsLookUpResult?) {}
        override fun onMessage(webSocketId: String, payload: String) = route(payload)
        override fun onClosed(webSocketId: String, unexpectedly: Boolean, e: SendbirdException, code: Int) {}
        override fun onError(webSocketId: String, unexpectedly: Boolean, dnsLookUpResult: DnsLookUpResult?, e: SendbirdException) {}
    }

    init {
        // Subscribed once for the life of the queue, so frames reach route() whichever state
        // machine is current.
        wsClient.subscribe(frameRouter)
    }

    private fun newConnectionStateManager(userId: String, data: ConnectionManagerData) =
        ConnectionStateManager(context, userId, wsClient, data, statCollector, sessionManager, this, this)

    /**
     * Synchronized so two connects cannot swap state machines at the same time.
     */
    @Synchronized
    override fun connect(
        userId: String,
        authToken: String?,
        apiHost: String?,
        wsHost: String?,
        userFromCache: AuthUser?,
        connectId: String,
        handleLogout: () -> Unit,
        handler: ((user: AuthUser?, e: SendbirdException?) -> Unit)?,
    ) {
        // A null host keeps the one set earlier.
        apiHost?.let { this.apiHost = it }
        this.userFromCache = userFromCache
        // Must run before the connect call below, so that a changed user's connect goes to the new
        // state machine and not the replaced one.
        setUser(userId, authToken, wsHost)
        this.handleLogout = handleLogout
        connectionStateManager.connect(connectId) { user, e -> handler?.invoke(user, e) }
    }

    /**
     * Gives [userId] and [authToken] to the state machine, which the session refresh reads too.
     */
    private fun setUser(userId: String, authToken: String?, wsHost: String?) {
        // A null wsHost keeps the current state machine's host, even when the user changes.
        val data = ConnectionManagerData(authToken, wsHost ?: connectionStateManager.connectionManagerData.wsHostUrl)
        // For the same user, the data is updated in place and the existing state machine keeps its
        // state.
        if (connectionStateManager.userId != userId) {
            // The current user's connection ends as disconnect() ends it, with its own handleLogout.
            connectionStateManager.disconnect(LogoutReason.NORMAL)
            connectionStateManager.destroy()
            // The old user's session key is cleared, so requests for the new user do not carry it.
            sessionManager.sessionKey = null
            connectionStateManager = newConnectionStateManager(userId, data)
        } else {
            connectionStateManager.connectionManagerData = data
        }
    }

    /**
     * Logs in over HTTP, without a socket: the user and the session key come from the answer.
     */
    override fun authenticate(
        userId: String,
        authToken: String?,
        apiHost: String?,
        userFromCache: AuthUser?,
        handler: ((AuthUser?, SendbirdException?) -> Unit)?,
    ) {
        apiHost?.let { this.apiHost = it }
        // Passing null keeps the current socket host; a different user here still ends the
        // previous user's connection.
        setUser(userId, authToken, null)
        val request = AuthenticateRequest(
            userId = userId,
            appId = context.appId,
            accessToken = authToken,
            expiringSession = false,
            useLocalCache = context.useLocalCache,
            includeExtraData = ConnectRequestUrlParams(context, userId).additionalData,
            configTs = 0L,
        )
        // The handler runs on an API thread, and an empty success body arrives as an empty
        // JsonObject before AuthUser reads it.
        send(request) { response ->
            when (response) {
                is Response.Success -> {
                    val user = AuthUser(response.value)
                    // The session key is the answer's key field; when that field is absent it
                    // becomes null.
                    sessionManager.sessionKey = response.value.getStringOrNull("key")
                    context.currentUser = user
                    handler?.invoke(user, null)
                }
                is Response.Failure -> {
                    // On failure the cached user is handed back only when local cache is on and
                    // the error code does not call for clearing user data; otherwise the handler
                    // gets null.
                    val cached = userFromCache.takeIf { context.useLocalCache && !response.e.code.isClearUserDataErrorCode() }
                    handler?.invoke(cached, response.e)
                }
            }
        }
    }

    override fun disconnect(reason: LogoutReason, handler: (() -> Unit)?) {
        connectionStateManager.disconnect(reason) { handler?.invoke() }
    }

    override fun disconnectWebSocket(handler: (() -> Unit)?) {
        connectionStateManager.disconnectWebSocket { handler?.invoke() }
    }

    override fun reconnect(): Boolean = connectionStateManager.reconnect(fromPublic = true)

    override fun onEnterForeground() {
        // isActive is set before the state machine is told, so it already reads the new value.
        context.isActive = true
        connectionStateManager.onEnterForeground()
    }

    override fun onEnterBackground() {
        // Set before the state machine is told, for the same reason as in onEnterForeground.
        context.isActive = false
        connectionStateManager.onEnterBackground()
    }

    override fun onNetworkConnected() = connectionStateManager.onNetworkConnected()

    override fun onNetworkDisconnected() = connectionStateManager.onNetworkDisconnected()

    /**
     * Sends the command; when it has a req_id and [responseHandler] is given, the frame with the same
     * req_id answers it, or a timeout after wsResponseTimeoutSec.
     */
    override fun send(lazy: Boolean, command: SendSBCommand, responseHandler: ResponseHandler<ReceiveSBCommand>?) {
        val requestId = command.requestId
        // Without both a req_id and a handler, the command is sent with no wait for an answer.
        if (requestId != null && responseHandler != null) {
            // Registered before the frame is sent, so an answer that arrives at once still finds
            // its handler.
            ackHandlers[requestId] = responseHandler
            // The timer fires even after an answer, but remove() then returns null and nothing
            // happens. With wsResponseTimeoutSec 10, a request with no answer within 10 s fails
            // with 800180.
            ackTimer.schedule({
                ackHandlers.remove(requestId)?.onResult(Response.Failure(SendbirdException("Command response timed out.", 800180)))
            }, context.authOptions.wsResponseTimeoutSec.value, TimeUnit.SECONDS)
        }
        try {
            wsClient.send(command)
        } catch (e: SendbirdException) {
            // Removing the handler on a send failure keeps the timer from calling it a second
            // time.
            requestId?.let { ackHandlers.remove(it) }
            responseHandler?.onResult(Response.Failure(e))
        }
    }

    override fun addCommandFactory(commandFactory: CommandFactory) {
        // Factories match by identifier, not identity, so a second one with the same identifier is
        // ignored.
        if (commandFactories.none { it.identifier == commandFactory.identifier }) commandFactories.add(commandFactory)
    }

    private fun route(payload: String) {
        // Frames that no factory can parse are dropped.
        val command = commandFactories.firstNotNullOfOrNull { it.parseWebSocketEventCommand(payload) } ?: return
        command.setMissingReqId()
        val requestId = command.requestId
        // An ack with no waiting handler, for example one that arrives after its timeout, falls
        // through to the dispatch below.
        if (command.isAck && requestId != null) {
            ackHandlers.remove(requestId)?.let { handler ->
                handler.onResult(if (command is ErrorCommand) Response.Failure(command.exception) else Response.Success(command))
                return
            }
        }
        // LOGI goes only to the current state machine.
        when (command) {
            is LogiEventCommand -> connectionStateManager.onLogiReceived(command)
            is SessionExpiredCommand -> sessionManager.refreshSession(ERR_SESSION_KEY_EXPIRED)
            else -> Logger.dev("No receiver for ${command.commandType}")
        }
    }

    override fun sendOnCurrentThread(request: ApiRequest): Response<JsonObject?> = try {
        execute(request).let { response ->
            if (request.autoRefreshSession && response is Response.Failure && response.e.code.isSessionRelatedError()) {
                sessionManager.refresh(response.e.code).get()?.let { Response.Failure(it) } ?: execute(request)
            } else response
        }
    } catch (e: SendbirdException) {
        // Failures from the steps above become Failure results instead of exceptions on the API
        // thread.
        Response.Failure(e)
    } catch (e: IOException) {
        // OkHttp I/O errors become network exceptions.
        Response.Failure(SendbirdNetworkException("API request failed: ${e.message}", e))
    } catch (e: IllegalArgumentException) {
        // An IllegalArgumentException, such as toHttpUrl rejecting a malformed host, gets code
        // 800110.
        Response.Failure(SendbirdException(e, 800110))
    }

    private fun execute(request: ApiRequest): Response<JsonObject?> {
        // Blocks only this API thread while a connection is being made.
        if (request.waitUntilConnected) awaitConnection()
        // A request that needs a user fails before any network call while none is set.
        if (request.isCurrentUserRequired && context.currentUser == null) {
            throw SendbirdException("Connection must be made before you send a request.", 800101)
        }
        // The request path is appended to the host as text, so apiHost must be a full base URL
        // with a scheme, since toHttpUrl rejects anything else.
        val url = ((apiHost ?: throw SendbirdException("API host is not set.", 800110)) + request.url).toHttpUrl().newBuilder()
        // Query parameters are added only for GET and DELETE. A list value repeats its key, so ids
        // with a and b gives ids=a&ids=b.
        fun addParams(params: Map<String, String>?, listParams: Map<String, Collection<String>?>) {
            params?.forEach { (key, value) -> url.addQueryParameter(key, value) }
            listParams.forEach { (key, values) -> values?.forEach { url.addQueryParameter(key, it) } }
        }
        val builder = Request.Builder().header("Accept", "application/json")
        when (request) {
            is PostRequest -> builder.post(request.requestBody)
            is PutRequest -> builder.put(request.getRequestBody())
            is PatchRequest -> builder.patch(request.getRequestBody())
            is DeleteRequest -> {
                addParams(request.getParams(), request.getParamsWithListValue())
                builder.delete(request.getRequestBody())
            }
            is GetRequest -> addParams(request.getParams(), request.getParamsWithListValue())
        }
        if (request.isSessionKeyRequired) {
            // A missing session key fails before any network call, with 800502.
            builder.header("Session-Key", sessionManager.sessionKey ?: throw SendbirdException("No session key.", 800502))
        }
        // Custom headers come last, so one with the same name replaces Accept or Session-Key.
        request.customHeader.forEach { (name, value) -> builder.header(name, value) }
        httpClient.newCall(builder.url(url.build()).build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A blank body gives null JSON. A body that is not a JSON object throws, with the HTTP
            // status as its code.
            val json = body.takeIf { it.isNotBlank() }?.let {
                runCatching { JsonParser.parseString(it).asJsonObject }.getOrElse { e -> throw SendbirdException("HTTP ${response.code}", e, response.code) }
            }
            if (response.isSuccessful) return Response.Success(json)
            // The message and code come from the body when present. A body of {"code": 123} fails
            // with code 123, and an empty 500 fails with "HTTP 500" and code 500.
            return Response.Failure(
                SendbirdException(json?.getStringOrNull("message") ?: "HTTP ${response.code}", json?.get("code")?.asInt ?: response.code)
            )
        }
    }

    /**
     * Waits while a connection is being made, at most the total connection timeout.
     */
    private fun awaitConnection() {
        // The deadline is fixed once, so the total wait stays bounded across several wakeups.
        val deadline = System.currentTimeMillis() + connectionStateManager.totalConnectionTimeout.value
        synchronized(connectionLock) {
            // Loops because every connection command wakes the waiters, and wait can also return
            // without a notify.
            while (connectionState == AuthConnectionState.CONNECTING) {
                val left = deadline - System.currentTimeMillis()
                // Past the deadline, the request goes ahead without a connection.
                if (left <= 0) return
                connectionLock.wait(left)
            }
        }
    }

    /**
     * Has no callback; the caller reads the result from the returned Future.
     */
    override fun send(request: ApiRequest, requestId: String?): Future<Response<JsonObject?>> = submit(request, requestId) {}

    override fun send(request: ApiRequest, requestId: String?, responseHandler: ResponseHandler<JsonObject>?) {
        submit(request, requestId) { response ->
            responseHandler?.onResult(
                when (response) {
                    is Response.Success -> Response.Success(response.value ?: JsonObject())
                    is Response.Failure -> response
                }
            )
        }
    }

    /**
     * Runs the request on the API executor; [onDone] gets its result, or a failure when it was
     * canceled.
     */
    private fun submit(request: ApiRequest, requestId: String?, onDone: (Response<JsonObject?>) -> Unit): Future<Response<JsonObject?>> {
        // FutureTask calls done() after the outcome is set, whether the task completed, failed or
        // was canceled.
        val task = object : FutureTask<Response<JsonObject?>>({ sendOnCurrentThread(request) }) {
            override fun done() {
                // remove(key, value) drops only this task, not a newer one registered under the
                // same id.
                requestId?.let { apiRequests.remove(it, this) }
                // get() does not block here, since done() runs only once the result is set.
                onDone(if (isCancelled) Response.Failure(SendbirdException("Request canceled.", 800240)) else get())
            }
        }
        // Registered before execution, so cancelRequest can reach the task at once.
        requestId?.let { apiRequests[it] = task }
        apiExecutor.execute(task)
        return task
    }

    /**
     * Cancelling interrupts the running thread, and the caller's handler then gets "Request
     * canceled." with 800240.
     */
    override fun cancelRequest(requestId: String): Boolean = apiRequests.remove(requestId)?.cancel(true) ?: false

    override fun isApiRequestedRequestId(requestId: String): Boolean = apiRequests.containsKey(requestId)

    override fun onConnectionCommand(command: ConnectionCommand) {
        Logger.dev("onConnectionCommand: $command")
        // The when has no else branch, so each ConnectionCommand type must map to a state.
        connectionState = when (command) {
            is ConnectingCommand, is ReconnectingCommand -> AuthConnectionState.CONNECTING
            is ConnectedCommand, is ReconnectedCommand -> AuthConnectionState.OPEN
            is InternalDisconnectedCommand, is ExternalDisconnectedCommand, is LogoutCommand -> AuthConnectionState.CLOSED
        }
        // Wakes awaitConnection waiters on every command so they can recheck the state.
        synchronized(connectionLock) { connectionLock.notifyAll() }
        // handleLogout runs after the state is already CLOSED and the waiters are woken.
        if (command is LogoutCommand) handleLogout()
    }

    override fun setUserInfoFromCache(): Boolean {
        // Returns false when connect() had no cached user, leaving currentUser as it was.
        val user = userFromCache ?: return false
        context.currentUser = user
        return true
    }

    override fun saveLoginInfo(loginInfo: LoginInfo) {
        // The user, config and key that LOGI brought are written to the shared context and session
        // manager, where API requests read them.
        context.currentUser = loginInfo.user
        context.connectionConfig = loginInfo.connectionConfig
        sessionManager.sessionKey = loginInfo.sessionKey
    }
}
