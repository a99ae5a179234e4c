/*
 * Shows a fixed 16 sp caption, callable only inside RowScope content such as a button's content
 * lambda.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private object GifPickButtonLabel {
    @Composable
    fun RowScope.Content() {
        Text("GIF auswählen", fontSize = 16.sp)
    }
}
