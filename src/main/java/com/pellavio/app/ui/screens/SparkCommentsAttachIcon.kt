/*
 * Draws a 20 dp attach-file icon whose tint shows whether an image has been picked, read from the
 * shared selectedImageUri state.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SparkCommentsAttachIcon(private val selectedImageUri: MutableState<Uri?>) {
    @Composable
    operator fun invoke() {
        // Reading selectedImageUri.value during composition makes the tint update when a Uri is
        // set or cleared. The null contentDescription leaves the icon unlabelled for
        // accessibility.
        Icon(
            Icons.Default.AttachFile,
            contentDescription = null,
            tint = if (selectedImageUri.value != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(20.dp)
        )
    }
}
