/*
 * Draws the incoming like at a given list index as a card with accept and reject actions.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pellavio.app.data.network.NearbyLikeIncoming

internal class NearbyMatchesItemContent(
    private val items: List<NearbyLikeIncoming>,
    private val onAccept: (String) -> Unit,
    private val onReject: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the index must come from a lazy list built over
        // this same list.
        val incoming = items[index]
        // Both callbacks pass the like's own id, not the index.
        NearbyLikeCard(
            incoming,
            { onAccept(incoming.id) },
            { onReject(incoming.id) }
        )
    }
}
