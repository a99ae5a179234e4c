/*
 * Renders a text button labelled "Fertig" that closes the overlay emoji picker by setting the
 * shared flag it was given to false.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class EmojiPickerDismissButton(
    private val showOverlayEmojiPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showOverlayEmojiPicker.value = false },
            content = { Text("Fertig") }
        )
    }
}
