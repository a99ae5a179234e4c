package com.pellavio.app.ui

/**
 * Main-thread step of fetchOnionAddressFromServer after a successful request: stores the
 * address, or reports that the server has none.
 */
internal class OnionAddressStoreStep(
    private val onion: String?,
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() = viewModel.storeOnionAddress(onion)
}
