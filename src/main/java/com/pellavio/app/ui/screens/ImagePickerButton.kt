/*
 * Shows an edit icon button that starts the given launcher with an image MIME filter. Whoever
 * created the launcher handles the pick and receives the nullable Uri.
 */
package com.pellavio.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ImagePickerButton(
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    // Keyed on the launcher, so the click lambda survives recomposition and is rebuilt only when a
    // different launcher is passed in.
    val onClick = remember(imageLauncher) { { imageLauncher.launch("image/*") } }
    IconButton(
        onClick = onClick,
        content = {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "編輯頭像"
            )
        }
    )
}
