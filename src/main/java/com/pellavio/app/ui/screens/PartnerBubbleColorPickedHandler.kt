/*
 * Function object passed to ColorPickerDialog for the first partner bubble colour. It reports the
 * colour, then sets the flag DesignScreen also reads to false, removing the dialog on
 * recomposition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Applies the picked color and closes the picker.
internal class PartnerBubbleColorPickedHandler(
    private val onPartnerBubbleColorChange: (Color) -> Unit,
    private val showPartnerBubbleColorPicker: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(it: Color) {
        onPartnerBubbleColorChange(it)
        showPartnerBubbleColorPicker.value = false
    }
}
