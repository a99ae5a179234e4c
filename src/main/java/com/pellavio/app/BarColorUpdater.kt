/*
 * Converts a picked Compose color to a packed ARGB Int and stores it as the view model's bar
 * color.
 */
package com.pellavio.app

import com.pellavio.app.ui.updateBarColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class BarColorUpdater(
    private val activity: MainActivity
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        activity.viewModel.updateBarColor(color.toArgb())
    }
}
