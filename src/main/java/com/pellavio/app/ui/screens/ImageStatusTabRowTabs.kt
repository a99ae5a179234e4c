/*
 * Emits two tabs, and clicking one writes its index into the shared state, which restyles both
 * tabs and the enclosing row.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class ImageStatusTabRowTabs(
    private val emojiPickerTab: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // Indexes 0 and 1 map to Emoji and Stickers; any other value leaves neither tab selected.
        val selected = emojiPickerTab.intValue == 0
        Tab(
            selected = selected,
            onClick = { emojiPickerTab.intValue = 0 },
            text = { Text("Emoji") },
        )
        val selectedTwo = emojiPickerTab.intValue == 1
        Tab(
            selected = selectedTwo,
            onClick = { emojiPickerTab.intValue = 1 },
            text = { Text("Stickers") },
        )
    }
}
