/*
 * Undoes window changes when its Compose effect is disposed: it clears keep-screen-on and puts
 * back the status bar color and icon style captured earlier.
 */
package com.pellavio.app.ui.screens

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class RestoreStatusBar(
    private val window: Window,
    private val prevStatusBarColor: Int,
    private val insetsController: WindowInsetsControllerCompat,
    private val prevLightStatus: Boolean
) : DisposableEffectResult {
    /**
     * The previous values must be read before the screen alters them, or this restores the altered
     * state.
     */
    override fun dispose() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = prevStatusBarColor
        insetsController.isAppearanceLightStatusBars = prevLightStatus
    }
}
