/*
 * Function object passed to ColorPickerDialog. It forwards the bar colour, then clears the shared
 * flag. DesignScreen passes a (Color?) -> Unit callback, and this handler only ever hands it
 * non-null colours.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Applies the picked color and closes the picker.
internal class BarColorPickedHandler(
    private val onBarColorChange: (Color) -> Unit,
    private val showBarColorPicker: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(it: Color) {
        onBarColorChange(it)
        showBarColorPicker.value = false
    }
}
