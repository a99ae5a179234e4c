/*
 * Saves the Tor mode's enum constant name, as a string, in preferences.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.TorMode

internal class SetTorModeCoroutine(
    private val viewModel: MainViewModel,
    private val mode: TorMode,
) {
    suspend fun invoke() {
        viewModel.prefsRepository.setTorMode(mode.name)
    }
}
