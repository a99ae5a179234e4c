/*
 * Compose disposal hook that disconnects the view model's live chat once its effect leaves
 * composition.
 */
package com.pellavio.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pellavio.app.ui.MainViewModel

internal class DisposeLiveChatEffect(
    private val viewModel: MainViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.disconnectLiveChat()
    }
}
