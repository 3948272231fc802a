/*
 * Connection command carrying an optional SendbirdException cause, null by default.
 */
package com.sendbird.android.auth.network.commands.internal

import com.sendbird.android.exception.SendbirdException

internal data class InternalDisconnectedCommand(val cause: SendbirdException? = null) : ConnectionCommand()
