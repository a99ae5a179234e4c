/*
 * Clears the keep-screen-on flag from the window when the effect is disposed; a null window is
 * skipped.
 */
package com.pellavio.app.ui.screens

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class WindowFlagDisposeEffect(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
