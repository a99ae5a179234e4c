/*
 * Draws one list row: it looks up the match at the given index and passes it to
 * NearbyMatchListItem, with the open-chat and open-profile handlers bound to that match.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pellavio.app.data.network.NearbyMatch

class NearbyMessageItemContent(
    private val itemsList: List<NearbyMatch>,
    private val onOpenChat: (NearbyMatch) -> Unit,
    private val onOpenProfile: (NearbyMatch) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within itemsList, or the lookup throws IndexOutOfBoundsException.
        val match = itemsList[index]
        // Remembered callbacks are rebuilt only when the handler or the match changes
        NearbyMatchListItem(
            match,
            remember(onOpenChat, match) { { onOpenChat(match) } },
            remember(onOpenProfile, match) { { onOpenProfile(match) } },
        )
    }
}
