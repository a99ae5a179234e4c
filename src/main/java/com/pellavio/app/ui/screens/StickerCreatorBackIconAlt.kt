/*
 * Draws the filled Material close icon and a fixed content description, tinted by
 * LocalContentColor since none is passed.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private object StickerCreatorBackIconAlt {
    @Composable
    fun Content() {
        Icon(Icons.Default.Close, "Zurück")
    }
}
