/*
 * Renders the outer card of the reactions dialog as a full-width surface with rounded corners, the
 * theme's surface colour and tonal and shadow elevation. When invoked as a composable, it builds a
 * ReactionDetailsDialogSurfaceContent from its own constructor values, passed through unchanged
 * and in the same order, and calls it at once inside the surface's content slot.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReactionDetailsDialogBody(
    private val entries: List<Pair<String, String>>,
    private val resolveUser: (String) -> ReactionUser,
    private val onUserClick: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val allEntries: List<Pair<String, String>>,
    private val activeEmoji: String?,
    private val byEmoji: List<Pair<String, List<String>>>,
    private val selectedEmoji: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 8.dp,
        ) {
            // A new content object is built on every recomposition of this block. It keeps only
            // read-only references, so the chip selection survives only through the shared
            // selectedEmoji state.
            ReactionDetailsDialogSurfaceContent(
                entries,
                resolveUser,
                onUserClick,
                onDismiss,
                allEntries,
                activeEmoji,
                byEmoji,
                selectedEmoji,
            )()
        }
    }
}
