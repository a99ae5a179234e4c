/*
 * Function object passed to ColorPickerDialog for the second partner bubble colour. It forwards
 * the colour, then clears the MutableState flag shared with DesignScreen, which closes the dialog.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Applies the picked color and closes the picker.
internal class PartnerBubbleColor2PickedHandler(
    private val onPartnerBubbleColor2Change: (Color) -> Unit,
    private val showPartnerBubbleColor2Picker: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(it: Color) {
        onPartnerBubbleColor2Change(it)
        showPartnerBubbleColor2Picker.value = false
    }
}
