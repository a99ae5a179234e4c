/*
 * Draws a close icon button whose click is handed to onDismiss.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pellavio.app.R

/**
 * The icon's content description comes from a string resource, so screen readers announce the
 * button in the app's language.
 */
internal class ContactNotificationSettingsCloseButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        // A click only calls onDismiss.
        IconButton(onClick = onDismiss, content = { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.generic_close_button_text)) })
    }
}
