/*
 * Closes the text dialog by clearing its shared visibility flag; typed text, color and font states
 * are left as they are.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Dismiss button of the text dialog: closes the dialog without adding text
internal class SparkTextDialogDismissButton(
    private val spShowTextDialogDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Remembered without keys, so recompositions reuse one click lambda.
        val onClick: () -> Unit = remember {
            { spShowTextDialogDelegate.value = false }
        }
        TextButton(onClick = onClick) {
            Text("Cancel")
        }
    }
}
