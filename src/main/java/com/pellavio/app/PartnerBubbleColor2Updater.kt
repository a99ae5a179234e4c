package com.pellavio.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Converts a picked Compose color to ARGB and stores it as the second partner bubble color.
 */
class PartnerBubbleColor2Updater(
    private val activity: MainActivity
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        activity.viewModel.updatePartnerBubbleColor2(color.toArgb())
    }
}
