package com.pellavio.app.data.network

/**
 * Eine eingehende Nachricht des Chat-WebSockets.
 *
 * [payload] hält das JSON-Objekt "payload" so, wie Gson es liest: Zahlen kommen als Double,
 * verschachtelte Objekte als Map, Arrays als List.
 */
data class WebSocketMessage(
    val type: String,
    val senderId: String? = null,
    val receiverId: String? = null,
    val payload: Map<String, Any?> = emptyMap()
)
