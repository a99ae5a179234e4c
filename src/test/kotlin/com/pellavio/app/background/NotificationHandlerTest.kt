/*
 * Checks that NotificationHandler.toPushData turns a socket message into the flat string map a
 * push carries, with type and sender as keys of their own.
 */
package com.pellavio.app.background

import com.pellavio.app.NotificationHandler
import com.pellavio.app.data.network.WebSocketMessage
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationHandlerTest {
    @Test
    fun socketMessagesBecomePushPayloads() {
        val data = NotificationHandler.toPushData(WebSocketMessage(
            type = "message", senderId = "alice",
            payload = mapOf("message_id" to "m1", "sender_timestamp" to 1.7E12, "ratio" to 0.5, "meta" to mapOf("a" to 1.0), "gone" to null),
        ))
        // The double 1.7E12 comes out as the whole number "1700000000000", 0.5 stays "0.5", the
        // nested map becomes JSON, and the null entry is left out.
        assertEquals(
            mapOf("message_id" to "m1", "sender_timestamp" to "1700000000000", "ratio" to "0.5", "meta" to """{"a":1.0}""",
                "type" to "message", "sender_id" to "alice"),
            data,
        )
    }
}
