/*
 * Converts a picked Compose color to a packed ARGB Int and stores it as the view model's focus
 * border color.
 */
package com.pellavio.app

import com.pellavio.app.ui.updateFocusBorderColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class FocusBorderColorUpdater(
    private val activity: MainActivity
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        activity.viewModel.updateFocusBorderColor(color.toArgb())
    }
}
