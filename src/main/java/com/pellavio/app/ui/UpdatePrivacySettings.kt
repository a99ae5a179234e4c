/*
 * Saves both privacy flags locally, then sends them to the server and reports the outcome to the
 * view model as a German status message.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.PrivacySettingsRequest

internal class UpdatePrivacySettings(
    private val viewModel: MainViewModel,
    private val showOnlineStatus: Boolean,
    private val showReadReceipts: Boolean,
) {
    suspend operator fun invoke() {
        try {
            viewModel.prefsRepository.setShowOnlineStatus(showOnlineStatus)
            viewModel.prefsRepository.setReadReceipts(showReadReceipts)
            // Local preferences are written before the request, so they remain changed even when
            // the server rejects the update or the call throws.
            val resp = viewModel.apiService.updatePrivacySettings(
                PrivacySettingsRequest(showOnlineStatus, showReadReceipts),
            )
            viewModel._statusMessage.value = if (!resp.isSuccessful) "Fehler beim Speichern." else "Datenschutz-Einstellungen gespeichert."
        } catch (_: Exception) {
            // Any exception from the repository writes or the request sets the same error message
            // as an unsuccessful response.
            viewModel._statusMessage.value = "Fehler beim Speichern."
        }
    }
}
