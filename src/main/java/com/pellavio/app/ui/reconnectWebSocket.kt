/*
 * Forces a fresh WebSocket connection by disconnecting, waiting a random 300–799 ms, then
 * reconnecting.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.delay
import timber.log.Timber

internal suspend fun MainViewModel.reconnectWebSocket(userId: String) {
    Timber.tag("LETHE_WS").d("Netzwerkwechsel erkannt – erzwinge Reconnect für userId=$userId")
    webSocketManager.disconnect()
    delay((300 until 800).random().toLong())
    webSocketManager.connect(userId)
}
