/*
 * Draws the background-removal icon, tinted with the theme's primary color once removal has been
 * applied and with onSurface otherwise.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RemoveBgIcon(
    private val bgRemoved: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading bgRemoved.value here makes the icon recompose whenever the flag changes.
        val tint = if (bgRemoved.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        Icon(Icons.Default.Person, contentDescription = "Hintergrund entfernen", tint = tint)
    }
}
