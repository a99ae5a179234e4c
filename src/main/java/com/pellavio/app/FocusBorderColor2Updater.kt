/*
 * Converts a picked Compose color to a packed ARGB Int and stores it as the second focus border
 * color.
 */
package com.pellavio.app

import com.pellavio.app.ui.updateFocusBorderColor2
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class FocusBorderColor2Updater(
    private val activity: MainActivity
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        activity.viewModel.updateFocusBorderColor2(color.toArgb())
    }
}
