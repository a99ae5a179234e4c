package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Label for one emoji cell. The RowScope receiver is never used.
 */
internal class EmojiCellLabel(
    private val emoji: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(emoji, fontSize = 22.sp)
    }
}
