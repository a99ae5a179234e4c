/*
 * Renders one lobby game row. The row counts as the user's own when its creatorId equals myUserId,
 * and its spectate and join callbacks are bound to the entry's gameId.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.LobbyEntryItem(
    entry: LobbyEntry,
    myUserId: String?,
    onSpectate: (String) -> Unit,
    onJoin: (String) -> Unit,
) {
  val isMyGame = entry.creatorId == myUserId
  // Keyed on entry, so a new entry rebuilds both callbacks with its gameId.
  val onSpectateClick = remember(onSpectate, entry) { { onSpectate(entry.gameId) } }
  val onJoinClick = remember(onJoin, entry) { { onJoin(entry.gameId) } }
  
  LobbyGameRow(
      entry = entry,
      isMyGame = isMyGame,
      onSpectate = onSpectateClick,
      onJoin = onJoinClick,
  )
}
