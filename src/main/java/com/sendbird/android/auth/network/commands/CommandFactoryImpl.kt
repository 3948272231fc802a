/*
 * Parses a raw websocket payload into a command object, where the first four characters name the
 * command and the rest is its body. The known names LOGI, EXPR, EROR and USEV each build their
 * matching command. Any other name, or any exception thrown while parsing, returns null after
 * logging.
 */
package com.sendbird.android.auth.network.commands

import com.sendbird.android.auth.SendbirdAuthContext
import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.commands.ws.ErrorCommand
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.commands.ws.ReceiveSBCommand
import com.sendbird.android.auth.network.commands.ws.SessionExpiredCommand
import com.sendbird.android.auth.network.commands.ws.UserEventCommand

/**
 * Factory class for commands received through the websocket.
 */
internal class CommandFactoryImpl(val context: SendbirdAuthContext) : CommandFactory {
    override val identifier = "auth_command_factory_id"

    override fun parseWebSocketEventCommand(payload: String): ReceiveSBCommand? {
        val cmdName = payload.take(4)

        return try {
            // Keeps everything after the four-character name, so "LOGI{...}" gives "{...}". A
            // payload under four characters makes the count negative, which throws and is caught
            // below as null.
            val body = payload.takeLast(payload.length - 4)
            when {
                cmdName == CommandType.LOGI.name ->
                    LogiEventCommand.parse(context, body)

                cmdName == CommandType.EXPR.name ->
                    SessionExpiredCommand(body)

                cmdName == CommandType.EROR.name ->
                    ErrorCommand(body)

                cmdName == CommandType.USEV.name ->
                    UserEventCommand(context, body)

                else -> {
                    // The regular log records only the command name, while the dev log records the
                    // whole payload.
                    Logger.d("Discard a command: $cmdName")
                    Logger.dev("Discard a command: $payload")
                    null
                }
            }
        } catch (ex: Exception) {
            Logger.d(ex)
            null
        }
    }
}
