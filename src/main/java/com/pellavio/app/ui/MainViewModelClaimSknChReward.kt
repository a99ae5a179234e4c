package com.pellavio.app.ui

import com.pellavio.app.data.network.SknChRewardRequest

/**
 * Sendet das Spielergebnis an den Server für eventuelle Belohnung.
 * Non-fatal: Fehler werden ignoriert.
 */
suspend fun MainViewModel.claimSknChReward(score: Int, result: String, opponentUsername: String) {
    try {
        // The response is never read, so a rejected claim is dropped silently.
        apiService.claimSknChReward(SknChRewardRequest(score, result, opponentUsername))
    } catch (_: Exception) { /* non-fatal */ }
}
