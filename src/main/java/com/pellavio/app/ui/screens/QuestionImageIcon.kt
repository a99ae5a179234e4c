/*
 * Draws the attach icon from a shared image-URI state. A non-null URI shows the image glyph in the
 * primary color. A null URI shows the attach glyph in the muted onSurfaceVariant color.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class QuestionImageIcon(private val questionImageUri: MutableState<Uri?>) {
    @Composable
    operator fun invoke() {
        // Reading questionImageUri.value here subscribes this composable to the state. Setting or
        // clearing the URI anywhere then redraws the icon.
        Icon(
            imageVector = if (questionImageUri.value != null) Icons.Default.Image else Icons.Default.AttachFile,
            contentDescription = "Bild anhängen",
            tint    = if (questionImageUri.value != null) MaterialTheme.colorScheme.primary
                      else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
