/*
 * Stores the vibration pattern string as given in the preferences repository.
 */
package com.pellavio.app.ui

internal class SetVibrationPatternCoroutine(
    private val viewModel: MainViewModel,
    private val pattern: String,
) {
    suspend fun invoke() {
        viewModel.prefsRepository.setVibrationPattern(pattern)
    }
}
