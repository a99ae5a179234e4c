/*
 * Shows a cancel button for the filter dialog that hides the dialog and clears the pending filter
 * text. Both changes go straight into state objects that the caller owns and reads.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CreatorLiveScreenFilterReset(
    private val showFilterDialog: MutableState<Boolean>,
    private val filterInput: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        val onClick: () -> Unit = remember {
            {
                showFilterDialog.value = false
                // Clearing the text here means the dialog opens empty the next time.
                filterInput.value = ""
            }
        }
        TextButton(onClick = onClick) {
            Text("Abbrechen")
        }
    }
}
