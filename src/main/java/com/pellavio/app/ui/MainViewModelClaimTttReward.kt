package com.pellavio.app.ui

import com.pellavio.app.data.network.TttRewardRequest

/**
 * Sendet die TicTacToe-Ergebnisse an den Server für eventuelle Belohnung.
 * Non-fatal: Fehler werden ignoriert.
 */
suspend fun MainViewModel.claimTttReward(result: String, opponentId: String, opponentUsername: String) {
    try {
        // The response is ignored, so a failed claim looks the same as a granted one to the
        // caller.
        apiService.claimTttReward(TttRewardRequest(result, opponentId, opponentUsername))
    } catch (_: Exception) { /* non-fatal */ }
}
