/*
 * Draws the emoji-panel toggle icon from a shared Boolean state. While the panel is shown it is a
 * keyboard icon in the primary color, otherwise an emoji icon in onSurfaceVariant. It only reads
 * the state and never writes it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EmojiToggleIcon(showEmojiPanel: MutableState<Boolean>) {
    Icon(
        imageVector = if (showEmojiPanel.value) Icons.Default.Keyboard else Icons.Default.EmojiEmotions,
        contentDescription = "Emojis",
        tint = if (showEmojiPanel.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
