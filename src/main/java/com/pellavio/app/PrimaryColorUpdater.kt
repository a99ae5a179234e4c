package com.pellavio.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Converts a picked Compose color to ARGB and stores it as the primary color.
 */
class PrimaryColorUpdater(
    private val activity: MainActivity
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        activity.viewModel.updatePrimaryColor(color.toArgb())
    }
}
