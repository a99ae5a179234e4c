package com.pellavio.app.ui

import com.pellavio.app.ui.screens.hangUpCall
import kotlinx.coroutines.delay
import org.json.JSONObject
import timber.log.Timber

/**
 * Wartet 60 Sekunden und legt danach den ausgehenden Anruf auf; er kommt als "no_answer" ins
 * Anrufprotokoll.
 */
internal suspend fun MainViewModel.callTimeoutTask() {
    delay(60_000)
    Timber.tag("LETHE_VIDEO").w("Ausgehender Anruf-Timeout nach 60s – lege auf")
    val partnerId = _activeCallPartnerId.value
    val me = _currentUser.value?.userId
    if (partnerId != null && me != null) {
        insertCallNoAnswerLog(partnerId, me, true, me, JSONObject().put("type", "no_answer").toString())
    }
    // hangUpCall sends call_end (when a partner is set), closes the connection and runs cleanupCall.
    hangUpCall()
}
