/*
 * Shows a month winner in the shared ranking row by copying its username, total coins and rank
 * into a GameRankingEntry, so both lists use one row layout.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pellavio.app.data.network.GameMonthWinner
import com.pellavio.app.data.network.GameRankingEntry

internal class WinnerItemLambda(
    private val items: List<GameMonthWinner>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val winner = items[index]
        RankingRow(GameRankingEntry(winner.username, winner.totalCoins, rank = winner.rank))
    }
}
