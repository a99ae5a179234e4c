/*
 * Shows a Reset text button that puts a default ColorAdjustments() into the given state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pellavio.app.data.local.ColorAdjustments

@Composable
internal fun ColorAdjustmentsResetButton(colorAdjustments: MutableState<ColorAdjustments>) {
    TextButton(
        onClick = remember { { colorAdjustments.value = ColorAdjustments() } },
        content = { Text("Reset") }
    )
}
