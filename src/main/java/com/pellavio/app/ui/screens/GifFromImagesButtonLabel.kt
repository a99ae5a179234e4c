/*
 * Shows a fixed caption at 16 sp; the RowScope receiver allows calls only from row content, such
 * as a button body.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private object GifFromImagesButtonLabel {
    @Composable
    fun RowScope.Content() {
        Text("Bilder als GIF", fontSize = 16.sp)
    }
}
