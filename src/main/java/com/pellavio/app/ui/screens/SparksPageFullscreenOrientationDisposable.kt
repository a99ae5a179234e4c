/*
 * Puts the activity back into portrait when its Compose effect is disposed, but only if the screen
 * was fullscreen at that moment.
 */
package com.pellavio.app.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// DisposableEffectResult for fullscreen orientation cleanup
class SparksPageFullscreenOrientationDisposable(
    private val activity: Activity?,
    private val isFullscreenState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read when dispose runs, not at construction, so leaving fullscreen earlier
        // means the orientation is left untouched.
        if (isFullscreenState.value) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
