/*
 * Renders one lazy-list item per index by passing the entry at that index to JodRankingRow; an
 * index outside the list throws.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pellavio.app.data.network.JodLeaderboardEntry

internal class JodRankingItemLambda(
    private val items: List<JodLeaderboardEntry>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        JodRankingRow(items[index])
    }
}
