/*
 * Connection command carrying a single required lazyCallNotAllowed flag, with no default.
 */
package com.sendbird.android.auth.network.commands.internal

internal data class ReconnectingCommand(val lazyCallNotAllowed: Boolean) : ConnectionCommand()
