/*
 * Shows a close button that hides the emoji picker by setting the caller's shared flag to false.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun VideoStatusEmojiButton(showEmojiPicker: MutableState<Boolean>) {
    TextButton(onClick = { showEmojiPicker.value = false }) {
        Text("Schließen")
    }
}
