/*
 * Renders a close icon button whose tap clears the view model's link preview, then its pending
 * share, and only after both clears calls onDismiss, so the caller is told last.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.pellavio.app.ui.MainViewModel

internal class ClearShareButton(
    private val viewModel: MainViewModel,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun Content() {
        IconButton(onClick = {
            viewModel.clearLinkPreview()
            viewModel.clearPendingShare()
            onDismiss()
        }) {
            Icon(Icons.Default.Close, contentDescription = "Abbrechen")
        }
    }
}
