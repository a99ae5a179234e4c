/*
 * Function object passed to ColorPickerDialog. It reports the accent colour first, then clears the
 * visibility flag DesignScreen shares with it, which removes the dialog on the next recomposition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Applies the picked color and closes the picker.
internal class AccentColorPickedHandler(
    private val onAccentColorChange: (Color) -> Unit,
    private val showAccentColorPicker: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(it: Color) {
        onAccentColorChange(it)
        showAccentColorPicker.value = false
    }
}
