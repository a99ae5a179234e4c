/*
 * On disposal, stops the screenshot detector if there is one and, when screenshot notices are off,
 * clears FLAG_SECURE from the window.
 */
package com.pellavio.app.ui.screens

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import com.pellavio.app.ScreenshotDetector

internal class ScreenshotDisposable(
    private val detector: ScreenshotDetector?,
    private val screenshotNoticesEnabled: Boolean,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        detector?.stop()
        // When notices are enabled, the window flags are left as they are.
        if (!screenshotNoticesEnabled) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
