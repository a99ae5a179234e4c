/*
 * Wraps the view model's clearPendingStatusUri call as a suspend function that takes a coroutine
 * scope, which the call itself ignores.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope

class ClearPendingStatusUri(
    private val viewModel: MainViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.clearPendingStatusUri()
    }
}
