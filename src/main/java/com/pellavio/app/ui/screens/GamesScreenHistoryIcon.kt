/*
 * Shows the standard filled History icon as a parameterless private composable, with
 * "Spielhistorie" as its accessibility description.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun GamesScreenHistoryIcon() {
    Icon(Icons.Default.History, contentDescription = "Spielhistorie")
}
