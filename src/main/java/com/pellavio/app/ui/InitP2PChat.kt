/*
 * Opens a WebRTC data channel to a peer that p2pAllowed permits, first trying to fetch TURN
 * credentials from the API.
 */
package com.pellavio.app.ui

import timber.log.Timber

suspend fun MainViewModel.initP2PChat(peerId: String) {
        if (!p2pAllowed(peerId)) return
        var turnUser = ""
        var turnPass = ""
        try {
            val turnResp = apiService.getTurnCredentials()
            if (turnResp.isSuccessful) {
                val body = turnResp.body()
                if (body != null) {
                    turnUser = body.username
                    turnPass = body.password
                }
            }
        } catch (_: Exception) { /* ohne TURN-Zugangsdaten weiter verbinden */ }
        // Empty strings are passed when the credential request fails, throws or returns no body.
        webRTCDataChannelManager.connectToPeer(peerId, turnUser, turnPass)
        Timber.tag("LETHE_P2P_DC").d("P2P DataChannel initiert zu $peerId")
    }
