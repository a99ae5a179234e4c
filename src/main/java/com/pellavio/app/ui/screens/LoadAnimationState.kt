package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadAnimationState

/**
 * Lädt den Animationsstatus über das ViewModel.
 */
suspend fun loadAnimationState(viewModel: MainViewModel) {
     // This must run from a coroutine or another suspend function.
     viewModel.loadAnimationState()
}
