/*
 * Lets a Compose DisposableEffect disable a RotationListener on disposal.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class ListenerDisposable(
    private val listener: RotationListener,
) : DisposableEffectResult {
    override fun dispose() = listener.disable()
}
