package com.pellavio.app.ui

import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Wartet 60 Sekunden und legt danach den ausgehenden Anruf auf.
 */
internal suspend fun MainViewModel.callTimeoutTask() {
    delay(60_000)
    Timber.tag("LETHE_VIDEO").w("Ausgehender Anruf-Timeout nach 60s – lege auf")
    // If the partner id is already null, cleanupCall still runs without sending call_end.
    val partnerId = _activeCallPartnerId.value
    if (partnerId != null) {
        webSocketManager.sendMessage("call_end", partnerId, emptyMap())
    }
    cleanupCall()
}
