/*
 * Button content slot that shows a fixed literal label in bold, styled the same way as
 * gamesMultiplayerButtonText.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val gamesSingleplayerButtonText: @Composable RowScope.() -> Unit = {
    Text("Singleplayer", fontWeight = FontWeight.Bold)
}
