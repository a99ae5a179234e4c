/*
 * Button content slot that shows a fixed literal label in bold type, not a localized string
 * resource.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val gamesMultiplayerButtonText: @Composable RowScope.() -> Unit = {
    Text("Multiplayer", fontWeight = FontWeight.Bold)
}
