/*
 * Function object passed to ColorPickerDialog for the second own bubble colour. It reports the
 * colour before clearing the MutableState flag that DesignScreen reads, so the dialog closes
 * afterwards.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Applies the picked color and closes the picker.
internal class BubbleColor2PickedHandler(
    private val onBubbleColor2Change: (Color) -> Unit,
    private val showBubbleColor2Picker: MutableState<Boolean>
) : (Color) -> Unit {
    override fun invoke(it: Color) {
        onBubbleColor2Change(it)
        showBubbleColor2Picker.value = false
    }
}
