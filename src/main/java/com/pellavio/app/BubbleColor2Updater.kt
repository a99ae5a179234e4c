/*
 * Converts a picked Compose color to ARGB and stores it as the second bubble color inside a
 * coroutine on the activity's lifecycleScope.
 */
package com.pellavio.app

import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import com.pellavio.app.ui.updateBubbleColor2
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

class BubbleColor2Updater(
    private val activity: MainActivity
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        // invoke returns at once, and the launched update is cancelled if the activity's lifecycle
        // is destroyed first.
        activity.lifecycleScope.launch { activity.viewModel.updateBubbleColor2(color.toArgb()) }
    }
}
