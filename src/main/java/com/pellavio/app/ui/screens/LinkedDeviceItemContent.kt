/*
 * Draws the linked device at a given list index and hands it an action object built from the view
 * model and that device. The index is read straight from the list, so it must be within its
 * bounds.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pellavio.app.data.network.LinkedDevice
import com.pellavio.app.ui.MainViewModel

class LinkedDeviceItemContent(
    private val items: List<LinkedDevice>,
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val device = items[i]
        // Keyed on both the view model and the device, so the action is rebuilt only when either
        // one changes between recompositions.
        val onAction = remember(viewModel, device) { LinkedDeviceAction(viewModel, device) }
        LinkedDeviceItem(device, onAction)
    }
}
