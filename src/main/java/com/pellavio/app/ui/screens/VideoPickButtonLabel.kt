/*
 * Shows a fixed 16 sp caption; the RowScope receiver means it can only run inside row content like
 * a button's.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private object VideoPickButtonLabel {
    @Composable
    fun RowScope.Content() {
        Text("Video auswählen", fontSize = 16.sp)
    }
}
