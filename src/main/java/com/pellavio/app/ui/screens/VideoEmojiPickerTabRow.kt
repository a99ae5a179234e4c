/*
 * Draws a full-width tab row with two tabs, and the shared integer state holds which one is
 * selected: 0 is Emoji, 1 is Stickers. Clicking a tab writes its index into that state, so any
 * code reading the same state sees the switch.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier

/** Tab row for video emoji picker. */
internal class VideoEmojiPickerTabRow(
    private val vEmojiPickerTab: MutableIntState,
) {

    @Composable
    operator fun invoke() {
        TabRow(
            selectedTabIndex = vEmojiPickerTab.intValue,
            modifier = Modifier.fillMaxWidth()
        ) {
            Tab(
                selected = vEmojiPickerTab.intValue == 0,
                onClick = { vEmojiPickerTab.intValue = 0 },
                text = { Text("Emoji") }
            )
            // TabRow places its indicator by child position, so this tab's index 1 must match its
            // place as the second child.
            Tab(
                selected = vEmojiPickerTab.intValue == 1,
                onClick = { vEmojiPickerTab.intValue = 1 },
                text = { Text("Stickers") }
            )
        }
    }
}
