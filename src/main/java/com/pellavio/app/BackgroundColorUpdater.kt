/*
 * Converts a picked Compose color to a packed ARGB Int and stores it as the view model's
 * background color.
 */
package com.pellavio.app

import com.pellavio.app.ui.updateBackgroundColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class BackgroundColorUpdater(
    private val activity: MainActivity
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        activity.viewModel.updateBackgroundColor(color.toArgb())
    }
}
