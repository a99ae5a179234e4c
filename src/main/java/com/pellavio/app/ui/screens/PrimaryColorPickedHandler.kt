/*
 * Function object passed to ColorPickerDialog for the primary colour. It forwards the colour
 * first, then clears the visibility flag it shares with DesignScreen, so the dialog closes.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Applies the picked color and closes the picker.
internal class PrimaryColorPickedHandler(
    private val onPrimaryColorChange: (Color) -> Unit,
    private val showPrimaryColorPicker: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(it: Color) {
        onPrimaryColorChange(it)
        showPrimaryColorPicker.value = false
    }
}
