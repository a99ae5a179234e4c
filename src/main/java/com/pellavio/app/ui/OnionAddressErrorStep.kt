package com.pellavio.app.ui

/**
 * Main-thread step of fetchOnionAddressFromServer after a failed request.
 */
internal class OnionAddressErrorStep(
    private val viewModel: MainViewModel,
    private val e: Exception,
) {
    suspend operator fun invoke() = viewModel.reportOnionAddressError(e)
}
