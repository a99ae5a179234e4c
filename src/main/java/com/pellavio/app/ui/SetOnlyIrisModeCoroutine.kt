/*
 * Sends the only-iris setting to the server and, on success, copies it into view-model state and
 * then persists it; a rejected reply or an exception sets a status message instead.
 */
package com.pellavio.app.ui

import com.pellavio.app.data.network.ServerSettingsUpdate

internal class SetOnlyIrisModeCoroutine(
    private val viewModel: MainViewModel,
    private val enabled: Boolean,
) {
    suspend fun invoke() {
        try {
            val resp = viewModel.apiService.updateServerSettings(
                ServerSettingsUpdate(enabled)
            )
            // A non-2xx reply returns before any local state changes.
            if (!resp.isSuccessful) { viewModel._statusMessage.value = "Fehler: ${resp.code()}"; return }
            viewModel._onlyIrisMode.value = enabled
            viewModel.persistOnlyIrisMode(enabled)
        } catch (e: Exception) {
            viewModel._statusMessage.value = "Fehler: ${e.message}"
        }
    }
}
