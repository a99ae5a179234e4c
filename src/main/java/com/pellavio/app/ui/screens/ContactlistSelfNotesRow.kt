/*
 * Lazy-list item that shows SelfNotesListItem, whose click opens chat "self_notes". The click
 * lambda is remembered per onNavigateToChat instance.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ContactlistSelfNotesRow(
    onNavigateToChat: (String) -> Unit
) {
    val openSelfNotes = remember(onNavigateToChat) {
        { onNavigateToChat("self_notes") }
    }
    SelfNotesListItem(openSelfNotes)
}
