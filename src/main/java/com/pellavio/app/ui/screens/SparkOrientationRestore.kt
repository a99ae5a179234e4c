package com.pellavio.app.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

/** Stellt die vorherige Orientierung beim Verlassen des Screens wieder her. */
class SparkOrientationRestore(private val activity: Activity?, private val prev: Int?) : DisposableEffectResult {
    /**
     * With no saved value, falls back to UNSPECIFIED so the system chooses again; a null activity
     * does nothing.
     */
    override fun dispose() { activity?.requestedOrientation = prev ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
}
