/*
 * Removes FLAG_SECURE from the activity window on disposal, only for content marked 18+.
 */
package com.pellavio.app.ui.screens

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

// DisposableEffectResult that clears the secure-window flag set for 18+ content
class SparksPageSecureFlagDisposable(
    private val is18plusContent: Boolean,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // Non-18+ content skips this, and a null activity or window makes the call a no-op.
        if (is18plusContent) {
            activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
