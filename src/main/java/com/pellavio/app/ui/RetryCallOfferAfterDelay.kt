/*
 * Resends a call_offer after reconnecting the WebSocket if needed and then waiting 2.5 seconds.
 */
package com.pellavio.app.ui

import kotlinx.coroutines.delay
import timber.log.Timber

private suspend fun MainViewModel.retryCallOfferAfterDelay(retryTarget: String, retryPayload: Map<String, Any>) {
    if (!webSocketManager.isConnected()) {
        connectWebSocketAndListen()
    }
    delay(2500)
    val client = webRtcClient
    // The resend is skipped if the WebRTC client is gone or the active call partner changed during
    // the wait, so the offer never goes to a stale target.
    if (client != null && _activeCallPartnerId.value == retryTarget) {
        webSocketManager.sendMessage("call_offer", retryTarget, retryPayload)
        Timber.tag("LETHE_VIDEO").d("Retry call_offer an $retryTarget gesendet")
    }
}
