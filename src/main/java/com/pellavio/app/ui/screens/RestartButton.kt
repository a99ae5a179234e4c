/*
 * Draws a restart icon button whose click only sets the shared showRestartConfirm flag to true. It
 * never resets that flag or restarts anything itself.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class RestartButton(
    private val showRestartConfirm: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke() { IconButton(onClick = { showRestartConfirm.value = true }) { Icon(Icons.Default.RestartAlt, null) } }
}
