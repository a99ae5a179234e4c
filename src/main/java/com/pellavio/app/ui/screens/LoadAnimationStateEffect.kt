/*
 * Delegates to the view model's loadAnimationState, suspending until that returns.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import com.pellavio.app.ui.loadAnimationState

suspend fun loadAnimationStateEffect(viewModel: MainViewModel) {
    viewModel.loadAnimationState()
}
