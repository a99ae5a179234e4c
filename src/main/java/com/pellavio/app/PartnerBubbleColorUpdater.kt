package com.pellavio.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Converts a picked Compose color to ARGB and stores it as the partner bubble color.
 */
class PartnerBubbleColorUpdater(
    private val activity: MainActivity
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        activity.viewModel.updatePartnerBubbleColor(color.toArgb())
    }
}
