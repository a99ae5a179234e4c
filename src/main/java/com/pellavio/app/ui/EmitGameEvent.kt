package com.pellavio.app.ui

import com.pellavio.app.data.network.WebSocketMessage

/** Reicht eine Spiel-Nachricht an _incomingGameEvent weiter. */
internal suspend fun MainViewModel.emitGameEvent(msg: WebSocketMessage) {
    _incomingGameEvent.emit(msg)
}
