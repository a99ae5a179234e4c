package com.pellavio.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ContactNotificationSettingsCloseButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The icon content comes from lambda7. A click only calls onDismiss.
        IconButton(onClick = onDismiss, content = ComposableSingletonsContactProfileScreenKt.lambda7)
    }
}
