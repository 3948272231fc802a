package com.sendbird.android.auth.network.commands

import com.sendbird.android.auth.network.commands.ws.ReceiveSBCommand

/**
 * A request to the server that may wait for an answer.
 */
internal interface Request {
    /**
     * True when the sender waits for an answer with the same req_id.
     */
    val isAckRequired: Boolean
}

/**
 * A websocket command, sent or received.
 */
internal interface Command

/**
 * Websocket command types; each name is the four-letter code a frame starts with.
 */
internal enum class CommandType {
    /**
     * The names are written to the wire as they are, so renaming a constant changes the frame
     * code.
     */
    MESG, FILE, ADMM, BRDM, MEDI, AEDI, FEDI, MRCT, READ, DLVR, SYEV, DELM, MTHD, PEDI, VOTE,
    LOGI, MCNT, USEV, EROR, ENTR, EXIT, MACK, TPST, TPEN, PING, PONG, EXPR, UNRD;

    /**
     * Commands that the client sends and the server answers with the same req_id.
     */
    fun isAckRequired(): Boolean = when (this) {
        // A SendSBCommand of one of these types always carries a req_id.
        MESG, FILE, MEDI, FEDI, READ, ENTR, EXIT, MTHD, VOTE, USEV, EROR -> true
        else -> false
    }
}

internal interface CommandFactory {
    val identifier: String

    /**
     * The command of a frame, or null when this factory doesn't know it.
     */
    fun parseWebSocketEventCommand(payload: String): ReceiveSBCommand?
}
