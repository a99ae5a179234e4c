/*
 * Draws the filled Material close icon with a fixed content description; with no tint given, Icon
 * uses LocalContentColor.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private object StickerCreatorBackIcon {
    @Composable
    fun Content() {
        Icon(Icons.Default.Close, "Zurück")
    }
}
