/*
 * Stores the per-contact P2P switch; disabling sends a webrtc_dc_disabled message with the user
 * id, enabling removes the user from the partner-disabled map, and both cases are logged.
 */
package com.pellavio.app.ui

import timber.log.Timber

internal class SetP2pContactEnabledCoroutine(
    private val viewModel: MainViewModel,
    private val userId: String,
    private val enabled: Boolean,
) {
    suspend fun invoke() {
        viewModel.prefsRepository.setP2pContactEnabled(userId, enabled)
        if (!enabled) {
            viewModel.webSocketManager.sendMessage("webrtc_dc_disabled", userId, emptyMap())
            Timber.tag("LETHE_P2P_DC").d("P2P für Kontakt $userId deaktiviert")
        } else {
            // A user that is not in the map leaves it unchanged.
            viewModel._p2pPartnerDisabled.value = viewModel._p2pPartnerDisabled.value - userId
            Timber.tag("LETHE_P2P_DC").d("P2P für Kontakt $userId aktiviert")
        }
    }
}
