/*
 * Checks how the command factory turns WebSocket payloads into commands and how a command fills a
 * missing req_id. The first four letters of a payload pick the command type and the rest is read
 * as JSON. Payloads that match no known type, lack the fields a type needs, or are shorter than
 * four letters give null.
 */
package com.sendbird.android.auth

import com.google.gson.JsonParser
import com.sendbird.android.auth.network.commands.CommandFactoryImpl
import com.sendbird.android.auth.network.commands.ws.ErrorCommand
import com.sendbird.android.auth.network.commands.ws.LogiEventCommand
import com.sendbird.android.auth.network.commands.ws.SessionExpiredCommand
import com.sendbird.android.auth.network.commands.ws.UserEventCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandTest {
    private val factory = CommandFactoryImpl(SendbirdAuthContext("app", "4.0.0", "35"))
    private fun parse(payload: String) = factory.parseWebSocketEventCommand(payload)

    @Test
    fun theFirstFourLettersPickTheCommand() {
        // LOGI with user_id becomes Succeeded, carrying the user and the session key from "key".
        // LOGI with "error" true becomes Failed with the code.
        val logi = parse("""LOGI{"user_id":"u1","key":"k1"}""") as LogiEventCommand.Succeeded
        assertEquals("u1" to "k1", logi.user.userId to logi.loginInfo.sessionKey)
        assertEquals(400302, (parse("""LOGI{"error":true,"code":400302}""") as LogiEventCommand.Failed).exception.code)
        assertEquals(400111, (parse("""EROR{"code":400111}""") as ErrorCommand).exception.code)
        assertTrue(parse("EXPR{}") is SessionExpiredCommand)
        assertTrue(parse("USEV{}") is UserEventCommand)
        // A LOGI with neither user_id nor error yields null.
        assertNull(parse("LOGI{}"))
        assertNull(parse("ABCD{}"))
        assertNull(parse("LOG"))
    }

    /**
     * An empty req_id counts as missing. setMissingReqId copies request_id into it and makes the
     * command an ack, and a second call leaves the payload unchanged.
     */
    @Test
    fun setMissingReqIdFillsAnEmptyReqIdOfAckTypesOnly() {
        val original = """{"req_id":"","request_id":"r1","unread_cnt":{"all":2}}"""
        val ack = ErrorCommand(original)
        assertFalse(ack.isAck)
        ack.setMissingReqId()
        val payload = ack.payload
        ack.setMissingReqId()
        assertEquals(payload, ack.payload)
        assertEquals("r1" to "r1", ack.requestId to JsonParser.parseString(payload).asJsonObject["req_id"].asString)
        assertTrue(ack.isAck)
        // The unread-count command keeps the JSON as it was received, with req_id still empty.
        assertEquals(JsonParser.parseString(original), ack.unreadCountCommand!!.json)

        // A non-empty req_id is kept as it is. SessionExpiredCommand is not an ack type, so it
        // gets no req_id and no request id.
        val kept = ErrorCommand("""{"req_id":"x","request_id":"r1"}""").apply { setMissingReqId() }
        assertEquals("x", kept.requestId)
        val nonAck = SessionExpiredCommand("""{"request_id":"r2"}""").apply { setMissingReqId() }
        assertNull(nonAck.requestId)
        assertFalse(nonAck.payload.contains("req_id"))
    }
}
