package com.pellavio.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun NearbyImageSendDialogDismissButton(onDismiss: () -> Unit) {
    // Passes onDismiss straight through; this button resets no selected mode.
    TextButton(onClick = onDismiss) {
        lambda24()
    }
}
