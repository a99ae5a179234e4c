/*
 * Shows an emoji as 16sp text with 6dp horizontal and 2dp vertical padding, for use as a small
 * inline label.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun EmojiLabel(emoji: String) {
    Text(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        text = emoji,
        fontSize = 16.sp
    )
}
