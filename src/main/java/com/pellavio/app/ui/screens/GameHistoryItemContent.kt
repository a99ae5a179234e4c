/*
 * Draws one game-history entry for a lazy list: invoke takes the entry at index, shows it as a
 * GameHistoryRow, then adds a thin divider.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.GamingHistoryEntry

class GameHistoryItemContent(
    private val items: List<GamingHistoryEntry>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        GameHistoryRow(entry)
        // A divider follows every row, including the last one.
        HorizontalDivider(thickness = 0.5.dp)
    }
}
