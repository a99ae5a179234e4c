/*
 * Function object passed to ColorPickerDialog for the first own bubble colour. It reports the
 * colour, then sets the flag shared with DesignScreen to false, so the dialog disappears.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Applies the picked color and closes the picker.
internal class BubbleColorPickedHandler(
    private val onBubbleColorChange: (Color) -> Unit,
    private val showBubbleColorPicker: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(it: Color) {
        onBubbleColorChange(it)
        showBubbleColorPicker.value = false
    }
}
