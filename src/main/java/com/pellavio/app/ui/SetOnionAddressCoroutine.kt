/*
 * Stores the given onion address in the preferences repository when invoked.
 */
package com.pellavio.app.ui

internal class SetOnionAddressCoroutine(
    private val viewModel: MainViewModel,
    private val address: String,
) {
    suspend fun invoke() {
        viewModel.prefsRepository.setOnionAddress(address)
    }
}
