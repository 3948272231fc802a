/*
 * Base class for received commands that pairs a CommandType with a raw string payload and parses
 * that payload into a JsonObject once, at construction. The request ids, unique id and optional
 * unread-count sub-command are all read from that parsed object. setMissingReqId can copy
 * request_id into req_id for types that need an ack, and it rewrites json, payload and requestId
 * together. isChannelRequired sorts command types into those that need a channel and those that do
 * not.
 */
package com.sendbird.android.auth.network.commands.ws

import com.google.gson.JsonObject
import com.sendbird.android.auth.GsonHolder
import com.sendbird.android.auth.internal.utils.getStringOrDefault
import com.sendbird.android.auth.internal.utils.getStringOrNull
import com.sendbird.android.auth.log.Logger
import com.sendbird.android.auth.network.commands.Command
import com.sendbird.android.auth.network.commands.CommandType

internal abstract class ReceiveSBCommand(
    val commandType: CommandType,
    payload: String,
    val fromFallbackApi: Boolean = false
) : Command {
    /**
     * The payload is mutable, but json is parsed only from its initial value. Assigning payload
     * later does not update json, requestId or the other derived values, so setMissingReqId edits
     * json and then re-serializes it into payload.
     */
    var payload: String = payload

    // falls back to an empty object when the payload isn't valid JSON
    val json: JsonObject = try {
        jsonParser.parse(this.payload).asJsonObject
    } catch (e: Exception) {
        JsonObject()
    }

    /**
     * Property initializers run in declaration order, so json must be declared above this line.
     * requestId is captured at construction and changes only through setMissingReqId.
     */
    var requestId: String? = json.getStringOrNull("req_id")

    /**
     * This is read from json on each access and is the empty string when request_id is absent.
     */
    val requestIdInPayload: String
        get() = json.getStringOrDefault("request_id", "")

    /**
     * The sub-command gets a deep copy, so later edits to json, such as the req_id added by
     * setMissingReqId, do not reach it.
     */
    var unreadCountCommand: ReceiveUnreadCountCommand? = if (json.has("unread_cnt")) {
        ReceiveUnreadCountCommand(json.deepCopy())
    } else {
        null
    }

    val uniqueId: String? get() = json.getStringOrNull("unique_id")

    val isAck: Boolean get() = !requestId.isNullOrEmpty()

    /**
     * The when has no else branch, so as an expression it must cover every CommandType value. Each
     * new type needs a case here.
     */
    open fun isChannelRequired(): Boolean {
        return when (commandType) {
            CommandType.MESG,
            CommandType.FILE,
            CommandType.ADMM,
            CommandType.BRDM,
            CommandType.MEDI,
            CommandType.AEDI,
            CommandType.FEDI,
            CommandType.MRCT,
            CommandType.READ,
            CommandType.DLVR,
            CommandType.SYEV,
            CommandType.DELM,
            CommandType.MTHD,
            CommandType.PEDI,
            CommandType.VOTE -> true

            CommandType.LOGI,
            CommandType.MCNT,
            CommandType.USEV,
            CommandType.EROR,
            CommandType.ENTR,
            CommandType.EXIT,
            CommandType.MACK,
            CommandType.TPST,
            CommandType.TPEN,
            CommandType.PING,
            CommandType.PONG,
            CommandType.EXPR,
            CommandType.UNRD -> false
        }
    }

    fun setMissingReqId() {
        Logger.dev("command: [$commandType], ackRequired: ${commandType.isAckRequired()}, req_id: $requestId, request_id: $requestIdInPayload")
        // All three conditions must hold, so an existing req_id is never overwritten. For example,
        // a payload of {"request_id":"r1"} on an ack-required type gains req_id "r1", and isAck
        // then becomes true.
        if (requestId.isNullOrEmpty() && commandType.isAckRequired() && requestIdInPayload.isNotEmpty()) {
            json.addProperty("req_id", requestIdInPayload)
            payload = GsonHolder.gson.toJson(json)
            requestId = requestIdInPayload
        }
    }

    override fun toString(): String {
        return "ReceiveSBCommand(commandType=$commandType, payload='$payload', fromFallbackApi=$fromFallbackApi, requestId=$requestId, requestIdInPayload='$requestIdInPayload', unreadCountCommand=$unreadCountCommand)"
    }
}
