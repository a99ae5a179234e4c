/*
 * Suspends while loadLeaderboard fills the current and previous leaderboard states from the view
 * model; the top-bar button calls it inside a launched coroutine.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import com.pellavio.app.data.network.PinballLeaderboardEntry
import com.pellavio.app.ui.MainViewModel

/** Reloads the current and previous leaderboard lists. */
internal suspend fun refreshLeaderboard(
    model: MainViewModel,
    current: MutableState<List<PinballLeaderboardEntry>>,
    previous: MutableState<List<PinballLeaderboardEntry>>,
) {
    loadLeaderboard(model, current, previous)
}
