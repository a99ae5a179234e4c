/*
 * Draws a 20 dp icon for a blocked flag fixed at construction. When blocked it shows a block
 * symbol in the theme's error color; otherwise it shows an open lock in muted onSurfaceVariant.
 * Composable code calls the instance like a function.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.ui.unit.dp

internal class ChildCardBlockIcon(
    private val isBlocked: Boolean
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        val icon = if (isBlocked) androidx.compose.material.icons.Icons.Default.Block else androidx.compose.material.icons.Icons.Default.LockOpen
        // The spoken label names the opposite action: unlock while blocked, lock while not.
        val description = if (isBlocked) "Entsperren" else "Sperren"
        val tint = if (isBlocked) androidx.compose.material3.MaterialTheme.colorScheme.error else androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        androidx.compose.material3.Icon(icon, contentDescription = description, modifier = androidx.compose.ui.Modifier.size(20.dp), tint = tint)
    }
}
