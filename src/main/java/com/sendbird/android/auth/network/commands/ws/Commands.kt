package com.sendbird.android.auth.network.commands.ws

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sendbird.android.auth.ConnectionConfig
import com.sendbird.android.auth.SendbirdAuthContext
import com.sendbird.android.auth.internal.utils.getBooleanOrDefault
import com.sendbird.android.auth.internal.utils.getStringOrNull
import com.sendbird.android.auth.network.commands.Command
import com.sendbird.android.auth.network.commands.CommandType
import com.sendbird.android.auth.user.AuthUser
import com.sendbird.android.exception.SendbirdException
import java.util.UUID

/**
 * One parser shared by every command.
 */
internal val jsonParser = JsonParser()

/**
 * A command to send: the type's code followed by the JSON body and a newline. A type that needs an
 * ack gets a req_id, unless the body has one.
 */
internal open class SendSBCommand(val commandType: CommandType, body: JsonObject = JsonObject()) : Command {
    // Null for types that need no ack.
    val requestId: String? = if (commandType.isAckRequired()) {
        // A req_id already in the body is kept. Otherwise a new UUID is written into the body
        // object the caller passed in.
        body.getStringOrNull("req_id") ?: UUID.randomUUID().toString().also { body.addProperty("req_id", it) }
    } else {
        null
    }
    // Taken after the req_id is added, so encode() and toString() include it.
    private val payload = body.toString()

    // For example, a PING with an empty body encodes as "PING{}\n".
    fun encode(): String = "${commandType.name}$payload\n"

    override fun toString(): String = "SendSBCommand(${commandType.name}$payload)"
}

/**
 * What a successful LOGI tells: the user, the session key and the connection config.
 */
internal data class LoginInfo(val user: AuthUser, val sessionKey: String?, val connectionConfig: ConnectionConfig)

internal sealed class LogiEventCommand(payload: String) : ReceiveSBCommand(CommandType.LOGI, payload) {
    class Succeeded(payload: String) : LogiEventCommand(payload) {
        val user: AuthUser = AuthUser(json)
        val loginInfo = LoginInfo(user, json.getStringOrNull("key"), ConnectionConfig.fromLogi(json))
    }

    class Failed(payload: String) : LogiEventCommand(payload) {
        val exception = errorOf(json)
    }

    companion object {
        /**
         * A body with "error": true fails with the server's code and message.
         */
        fun parse(context: SendbirdAuthContext, body: String): LogiEventCommand {
            // The body is read as Failed first, only to check "error". A success is parsed again
            // as Succeeded.
            val failed = Failed(body)
            if (failed.json.getBooleanOrDefault("error", false)) return failed
            return Succeeded(body).also {
                // A LOGI without user_id throws IllegalArgumentException rather than giving a user
                // with an empty id.
                require(it.user.userId.isNotEmpty()) { "LOGI for app ${context.appId} without user_id: $body" }
            }
        }
    }
}

/**
 * A missing code gives 0 and a missing message gives null.
 */
private fun errorOf(json: JsonObject) =
    SendbirdException(json.getStringOrNull("message"), json.get("code")?.asInt ?: 0)

internal class SessionExpiredCommand(payload: String) : ReceiveSBCommand(CommandType.EXPR, payload)

/**
 * An error frame; when its req_id matches a sent command, the error answers that command.
 */
internal class ErrorCommand(payload: String) : ReceiveSBCommand(CommandType.EROR, payload) {
    // Built anew at each read, so two reads give two different exception objects.
    val exception: SendbirdException get() = errorOf(json)
}

internal class UserEventCommand(val context: SendbirdAuthContext, payload: String) : ReceiveSBCommand(CommandType.USEV, payload)

internal data class ReceiveUnreadCountCommand(val json: JsonObject)
