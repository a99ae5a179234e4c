package com.pellavio.app.ui

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * Anruf-Push-Weckung: Anruf aus dem Store übernehmen und den Chat-WebSocket verbinden,
 * falls er getrennt ist.
 */
internal class CallWakeCollector(
    private val model: MainViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Timber.tag("LETHE_IRIS").d("Anruf-Push von $value – Chat-WebSocket wird verbunden")
        // The call is adopted first, so it is in place whether or not the socket was connected.
        model.adoptCallFromStore()
        // Skipped when already connected, so a repeated push does not reconnect.
        if (!model.webSocketManager.isConnected()) {
            model.connectWebSocketAndListen()
        }
        // Trennung im Hintergrund je nach Vordergrund-Status planen.
        model.scheduleIrisBackgroundDisconnect()
    }
}
