/*
 * Renders the self-notes share row, with its selection held in a MutableState owned by the caller.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

internal class SelfNotesItemContent(
    private val selectedSelfNotes: MutableState<Boolean>,
) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
            val selected by selectedSelfNotes
            // The click writes the negation of the value read during this composition, flipping
            // the shared flag that drives the row.
            SelfNotesShareItem(selected = selected, onClick = { selectedSelfNotes.value = !selected })
        }
    }
