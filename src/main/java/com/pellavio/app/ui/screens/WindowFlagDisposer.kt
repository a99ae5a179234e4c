/*
 * Compose disposal result that clears the keep-screen-on flag from the window when its effect is
 * disposed.
 */
package com.pellavio.app.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class WindowFlagDisposer(
    private val window: Window
) : DisposableEffectResult {
    override fun dispose() {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
