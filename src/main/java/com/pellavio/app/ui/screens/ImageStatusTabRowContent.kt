/*
 * Draws a full-width tab row whose selected index follows the shared picker-tab state. The tabs
 * come from ImageStatusTabRowTabs, which reads and writes that same state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier

internal class ImageStatusTabRowContent(
    private val emojiPickerTab: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        TabRow(
            selectedTabIndex = emojiPickerTab.intValue,
            modifier = Modifier.fillMaxWidth(),
            tabs = { ImageStatusTabRowTabs(emojiPickerTab)() },
        )
    }
}
