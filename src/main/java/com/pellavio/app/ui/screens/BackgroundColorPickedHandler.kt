/*
 * Function object passed to ColorPickerDialog. It forwards the colour, then clears the shared
 * flag. DesignScreen passes a (Color?) -> Unit callback, which fits the (Color) -> Unit parameter
 * by contravariance.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Applies the picked color and closes the picker.
internal class BackgroundColorPickedHandler(
    private val onBackgroundColorChange: (Color) -> Unit,
    private val showBackgroundColorPicker: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(it: Color) {
        onBackgroundColorChange(it)
        showBackgroundColorPicker.value = false
    }
}
