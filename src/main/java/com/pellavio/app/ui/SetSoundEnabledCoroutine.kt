/*
 * Saves the sound-enabled flag through the preferences repository when invoked.
 */
package com.pellavio.app.ui

internal class SetSoundEnabledCoroutine(
    private val viewModel: MainViewModel,
    private val enabled: Boolean,
) {
    suspend fun invoke() {
        viewModel.prefsRepository.setSoundEnabled(enabled)
    }
}
