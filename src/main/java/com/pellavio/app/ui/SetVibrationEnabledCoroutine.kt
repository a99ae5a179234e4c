package com.pellavio.app.ui

internal class SetVibrationEnabledCoroutine(
    private val viewModel: MainViewModel,
    private val enabled: Boolean,
) {
    /**
     * Only persists the flag locally; nothing here goes to the server.
     */
    suspend fun invoke() {
        viewModel.prefsRepository.setVibrationEnabled(enabled)
        // A channel keeps its vibration once created, so the message channels are made anew.
        viewModel.notificationHelper.recreateMessageChannelsWithCurrentSound()
    }
}
