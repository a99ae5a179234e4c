/*
 * Lays out one volume control: a white label of fixed 90 dp width, then a slider that takes all
 * the remaining width of the row.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Eine Lautstärke-Zeile: Beschriftung und Regler von 0 bis 1. */
@Composable
internal fun VolumeSliderRow(label: String, value: Float, onValueChange: (Float) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, fontSize = 13.sp, modifier = Modifier.width(90.dp))
        // The slider keeps no state of its own and moves only when the caller passes the reported
        // value back in.
        Slider(value = value, onValueChange = onValueChange, valueRange = 0f..1f, modifier = Modifier.weight(1f))
    }
}
