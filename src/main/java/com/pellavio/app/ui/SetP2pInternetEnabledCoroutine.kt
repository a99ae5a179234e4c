/*
 * Stores the internet P2P switch, empties the partner-disabled map when enabling, then calls
 * syncP2pSettingToServer either way.
 */
package com.pellavio.app.ui

internal class SetP2pInternetEnabledCoroutine(
    private val viewModel: MainViewModel,
    private val enabled: Boolean,
) {
    suspend fun invoke() {
        viewModel.prefsRepository.setP2pInternetEnabled(enabled)
        if (enabled) {
            viewModel._p2pPartnerDisabled.value = emptyMap()
        }
        viewModel.syncP2pSettingToServer(enabled)
    }
}
