package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Shows the emoji alone as the label of a row.
 */
class EmojiButtonLabel3(private val emoji: String) {
    @Composable
    fun RowScope.Content() {
        Text(text = emoji, fontSize = 22.sp)
    }
}
