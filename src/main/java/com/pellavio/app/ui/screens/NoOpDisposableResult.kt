/*
 * Disposal handle whose dispose does nothing, for effects needing no cleanup.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposableResult : DisposableEffectResult {
    override fun dispose() = Unit
}
