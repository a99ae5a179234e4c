/*
 * Close button for the group edit top bar; tapping it calls onDismiss directly, with no
 * confirmation step.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class GroupEditTopBarIcon(
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onDismiss) {
            // The button shows only an icon, so "Dismiss" is the label that accessibility services
            // read.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Dismiss"
            )
        }
    }
}
