package com.pellavio.app.ui

import org.json.JSONObject
import timber.log.Timber

/** Direkte Verbindungen zu [peerId] nur mit „P2P über das Internet" an und nicht für ihn abgeschaltet. */
internal fun MainViewModel.p2pAllowed(peerId: String): Boolean =
    _userPrefs.value.p2pInternetEnabled && peerId !in _userPrefs.value.p2pDisabledContacts

/**
 * Steht der Datenkanal zum Partner, geht die Nachricht zusätzlich direkt an sein Gerät, im
 * Umschlag, den [IncomingP2pMessageLoop] liest. Die Kopie über den Server bleibt; das Gerät des
 * Partners erkennt sie an der client_message_id als schon erhalten.
 */
internal fun MainViewModel.sendP2pCopy(peerId: String, clientId: String, text: String) {
    if (!p2pAllowed(peerId)) return
    val sent = webRTCDataChannelManager.sendMessage(peerId, JSONObject().put("cmid", clientId).put("content", text).toString())
    if (sent) Timber.tag("LETHE_P2P_DC").d("Nachricht $clientId direkt an $peerId gesendet")
}
