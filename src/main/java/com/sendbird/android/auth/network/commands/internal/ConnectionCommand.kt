/*
 * Messages the connection state machine hands its ConnectionStateEventListener: connect and
 * reconnect carry the successful LOGI, logout carries its LogoutReason, and an external disconnect
 * carries nothing, so it is one shared object.
 */
package com.sendbird.android.auth.network.commands.internal

import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.connection.LogoutReason

/**
 * What the connection state machine tells its listener on each state change.
 */
internal sealed class ConnectionCommand

/**
 * authToken is null when the app connects without a token.
 */
internal data class ConnectingCommand(val userId: String, val authToken: String?) : ConnectionCommand()

internal data class ConnectedCommand(val logiEventCommand: LogiEventCommand.Succeeded) : ConnectionCommand()

internal data class ReconnectedCommand(val logiEventCommand: LogiEventCommand.Succeeded) : ConnectionCommand()

internal object ExternalDisconnectedCommand : ConnectionCommand()

internal data class LogoutCommand(val reason: LogoutReason) : ConnectionCommand()
