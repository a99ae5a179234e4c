/*
 * Draws the media-grant card at index i of a lazy list. Its remove action is bound to the view
 * model and to that specific grant.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pellavio.app.data.network.NocturnMediaGrantSummary
import com.pellavio.app.ui.MainViewModel

internal class NocturnMediaGrantItemContent(
    private val items: List<NocturnMediaGrantSummary>,
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // A new NocturnGrantRemoveAction is built on each recomposition, capturing the grant
        // currently at index i.
        NocturnMediaGrantItemCard(
            grant = item,
            onRemove = NocturnGrantRemoveAction(viewModel, item),
        )
    }
}
