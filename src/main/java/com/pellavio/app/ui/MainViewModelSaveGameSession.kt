/*
 * Posts a finished game's stats to the backend; any exception is logged and swallowed, so callers
 * never see a failure.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.SaveGameSessionRequest
import timber.log.Timber

internal suspend fun MainViewModel.saveGameSession(
    level: Int,
    coins: Int,
    durationSeconds: Int,
    result: String,
    gameType: String,
    opponentId: String,
    opponentUsername: String
) {
    try {
        // The arguments are positional, so their order must match the request constructor's
        // parameters.
        val request = SaveGameSessionRequest(
            level,
            coins,
            durationSeconds,
            result,
            gameType,
            opponentId,
            opponentUsername
        )
        apiService.saveGameSession(request)
    } catch (e: Exception) {
        Timber.tag("LETHE_GAME")
            .e("saveGameSession fehlgeschlagen: ${e.message}")
    }
}
