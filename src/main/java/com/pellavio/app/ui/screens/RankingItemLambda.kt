/*
 * Renders one lazy-list item per index by passing the ranking entry at that index to RankingRow;
 * an index outside the list throws.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pellavio.app.data.network.GameRankingEntry

internal class RankingItemLambda(
    private val items: List<GameRankingEntry>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        RankingRow(items[index])
    }
}
