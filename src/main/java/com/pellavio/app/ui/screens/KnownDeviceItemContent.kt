/*
 * Draws the known device at a given list index as a card and hands the card an action object built
 * from the view model and that device. The index is read straight from the list, so it must be
 * within its bounds.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pellavio.app.data.network.KnownDeviceItem
import com.pellavio.app.ui.MainViewModel

class KnownDeviceItemContent(
    private val items: List<KnownDeviceItem>,
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Keyed on both the view model and the item, so the action is rebuilt only when either one
        // changes between recompositions.
        val onAction = remember(viewModel, item) { KnownDeviceRemoveAction(viewModel, item) }
        KnownDeviceItemCard(item, onAction)
    }
}
