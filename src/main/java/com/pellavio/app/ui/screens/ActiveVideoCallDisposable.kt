/*
 * Clears the window's keep-screen-on flag when its Compose effect is disposed; a null window does
 * nothing.
 */
package com.pellavio.app.ui.screens

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class ActiveVideoCallDisposable(private val window: Window?) : DisposableEffectResult {

    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
