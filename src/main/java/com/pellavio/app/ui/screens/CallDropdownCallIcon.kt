/*
 * Draws a call icon that is dimmed to 35 percent opacity while the observed capability state is
 * false. Reading the State's value during composition makes the icon recompose when that value
 * changes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class CallDropdownCallIcon(private val localCapable: State<Boolean>) {

    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Call,
            contentDescription = null,
            tint = if (localCapable.value) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
            }
        )
    }
}
