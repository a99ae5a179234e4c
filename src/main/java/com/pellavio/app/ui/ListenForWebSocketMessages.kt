package com.pellavio.app.ui

import com.pellavio.app.FcmMessageBus
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.merge
import timber.log.Timber

/** Hört auf eingehende WebSocket-Nachrichten und leitet sie weiter. */
suspend fun listenForWebSocketMessages(model: MainViewModel) {
    // catch only handles upstream errors and ends collection; exceptions from
    // handleWebSocketMessage pass through. Socket events that came as pushes while the socket was
    // closed take the same way.
    merge(model.webSocketManager.incomingMessages, FcmMessageBus.socketEvents)
        .catch { e -> Timber.tag("LETHE_WS").e(e, "Fehler im WebSocket-Message-Flow") }
        .collect { model.handleWebSocketMessage(it) }
}
