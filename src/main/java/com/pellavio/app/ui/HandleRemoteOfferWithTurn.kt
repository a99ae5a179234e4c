/*
 * Handles a peer's WebRTC data channel offer. It first fetches TURN credentials, then passes the
 * offer and credentials to the data channel manager.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal suspend fun MainViewModel.handleRemoteOfferWithTurn(senderId: String, sdp: String) {
    // Senders rejected by p2pAllowed are dropped before any network request is made.
    if (!p2pAllowed(senderId)) return
    var turnUser = ""
    var turnPass = ""
    try {
        val r = apiService.getTurnCredentials()
        if (r.isSuccessful) r.body()?.let { turnUser = it.username; turnPass = it.password }
    } catch (_: Exception) { }
    webRTCDataChannelManager.handleRemoteOffer(senderId, sdp, turnUser, turnPass)
    Timber.tag("LETHE_P2P_DC").d("webrtc_dc_offer from $senderId handled")
}
