/*
 * Clears the view model's viewing status when the owning DisposableEffect is disposed or
 * restarted.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pellavio.app.ui.MainViewModel

internal class ViewingStatusDisposable(private val viewModel: MainViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearViewingStatus()
    }
}
