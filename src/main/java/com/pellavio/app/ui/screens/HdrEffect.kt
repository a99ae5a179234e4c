/*
 * Switches the hosting activity's window to HDR color mode while this composable is in
 * composition, and writes the earlier mode back when it leaves.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

@Composable
fun HdrWindowEffect(enabled: Boolean = true) {
    val context = LocalContext.current
    // Keyed on enabled, so toggling it disposes the old effect, restoring the mode, and runs the
    // effect again.
    DisposableEffect(enabled) {
        val window = (context as? android.app.Activity)?.window
        // Captured before any change so onDispose can restore it; it is the default mode when the
        // context is not an Activity.
        val previousColorMode = window?.colorMode ?: android.content.pm.ActivityInfo.COLOR_MODE_DEFAULT
        if (enabled && window != null) {
            try {
                window.colorMode = android.content.pm.ActivityInfo.COLOR_MODE_HDR
            } catch (_: Exception) {
            }
        }
        onDispose {
            try {
                if (window != null) window.colorMode = previousColorMode
            } catch (_: Exception) {
            }
        }
    }
}
