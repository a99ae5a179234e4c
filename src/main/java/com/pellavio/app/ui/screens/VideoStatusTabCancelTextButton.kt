/*
 * Renders the text dialog's cancel button, which only closes the dialog by setting the shared
 * visibility flag to false and leaves all other editor state untouched.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VideoStatusTabCancelTextButton(private val showTextDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val onClick: () -> Unit = remember { { showTextDialog.value = false } }
        TextButton(onClick = onClick) {
            Text("Abbrechen")
        }
    }
}
