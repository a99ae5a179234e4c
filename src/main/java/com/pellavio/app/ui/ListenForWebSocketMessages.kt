package com.pellavio.app.ui

import kotlinx.coroutines.flow.catch
import timber.log.Timber

/** Hört auf eingehende WebSocket-Nachrichten und leitet sie weiter. */
suspend fun listenForWebSocketMessages(model: MainViewModel) {
    // catch only handles upstream errors and ends collection; exceptions from
    // handleWebSocketMessage pass through.
    model.webSocketManager.incomingMessages
        .catch { e -> Timber.tag("LETHE_WS").e(e, "Fehler im WebSocket-Message-Flow") }
        .collect { model.handleWebSocketMessage(it) }
}
