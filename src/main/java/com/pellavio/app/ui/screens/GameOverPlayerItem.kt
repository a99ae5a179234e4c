/*
 * Shows one game-over score row, turning the zero-based list index into a one-based position.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.GameOverPlayerItem(player: SknChPlayer, index: Int) {
  PlayerScoreRow(index + 1, player, true)
}
