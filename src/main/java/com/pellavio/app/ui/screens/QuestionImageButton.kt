/*
 * Turns a picker launcher and a shared image-URI state into a composable icon button. Tapping it
 * opens the picker filtered to images, and its icon shows whether an image is attached.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class QuestionImageButton(
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val questionImageUri: MutableState<Uri?>
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = { imagePicker.launch("image/*") }) {
            // A new icon wrapper is built on each recomposition. It holds the same state object,
            // so the attached image persists.
            QuestionImageIcon(questionImageUri)()
        }
    }
}
