/*
 * Button content slot that shows a fixed text literal instead of a string resource.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val gamesBackButtonText: @Composable RowScope.() -> Unit = {
    Text("Zurück")
}
