/*
 * Shows an emoji as a 24sp text label inside a row, such as a button's content.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.EmojiButtonLabel(emoji: String) {
    Text(text = emoji, fontSize = 24.sp)
}
