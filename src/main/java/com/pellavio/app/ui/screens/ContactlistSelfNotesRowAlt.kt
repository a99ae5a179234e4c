/*
 * Renders SelfNotesListItem in a lazy list, and a click navigates to chat id "self_notes" through
 * a lambda remembered per onNavigateToChat.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ContactlistSelfNotesRowAlt(
    onNavigateToChat: (String) -> Unit
) {
    val openSelfNotes = remember(onNavigateToChat) {
        { onNavigateToChat("self_notes") }
    }
    SelfNotesListItem(openSelfNotes)
}
