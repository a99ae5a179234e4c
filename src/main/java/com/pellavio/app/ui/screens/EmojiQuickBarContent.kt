/*
 * Draws the quick reaction bar that goes with a message bubble by wrapping an
 * EmojiQuickBarRowContent in an elevated, rounded, full-width surface. The three callbacks pass
 * through unchanged, so clicks in the row reach the caller directly.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Emoji quick bar of a message bubble: a rounded surface holding the reaction row, followed by a small spacer. */
internal class EmojiQuickBarContent(
    private val onShowFullEmojiPicker: () -> Unit,
    private val onReaction: (String) -> Unit,
    private val onHideEmojiPicker: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The row object is rebuilt on each recomposition of the surface content, but it holds
        // only the callbacks, so nothing is lost.
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant, tonalElevation = 4.dp, shadowElevation = 8.dp, modifier = Modifier.fillMaxWidth(), content = { EmojiQuickBarRowContent(onShowFullEmojiPicker, onReaction, onHideEmojiPicker)() },)
        Spacer(modifier = Modifier.height(4.dp))
    }
}
